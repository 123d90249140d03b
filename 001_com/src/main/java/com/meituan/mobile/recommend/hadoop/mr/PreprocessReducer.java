/*
 * Gathers all id/score entries of one user, filters users by how many entries they have, and
 * writes one line per user as id:score;id:score. Users below ubarMin are dropped. Users above
 * ubarMax are dropped, shuffled or sorted by score depending on the filter mode, and then only
 * their first ubarMax entries are kept. Scores are then rescaled for the similarity method: cosine
 * divides by the vector length, the set-based methods turn each score into 1 or 0, and Euclidean
 * leaves them unchanged. The line format matches what NormMapper and ReverseMapper split on tab,
 * semicolon and colon.
 */
package com.meituan.mobile.recommend.hadoop.mr;

import com.meituan.mobile.recommend.hadoop.mr.util.Consts;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;

public class PreprocessReducer extends MapReduceBase implements
		Reducer<Text, Text, Text, Text> {
	private String method;
	/**
	 * Bounds on entries per user; the defaults 0 and Integer.MAX_VALUE keep every user.
	 */
	private int ubarMin;
	private int ubarMax;
	/**
	 * Filter mode, consulted only when a user has more than ubarMax entries.
	 */
	private String ubarMethod;

	/**
	 * Counts users below, inside and above the entry range.
	 */
	public enum UbarRangeCounter {
        MinUserCounter,
        NorUserCounter,
        MaxUserCounter
		}

	@Override
	public void configure(JobConf conf) {
		method = conf.get(Consts.MethodStr);
		if (method == null) {
			System.out.println("method variable in Preprocess Reducer is null, Error!");
			System.exit(1);
		}
		ubarMin = conf.getInt(Consts.UbarMinStr, 0);
		ubarMax = conf.getInt(Consts.UbarMaxStr, Integer.MAX_VALUE);
		ubarMethod = conf.get(Consts.UbarMethodStr);
	}

	public void reduce(Text key, Iterator<Text> values,
			OutputCollector<Text, Text> collector, Reporter reporter)
			throws IOException {
		List<Map.Entry<String,Double>> res = new ArrayList<Map.Entry<String, Double>>();
		while (values.hasNext()) {
			String[] tokens = values.next().toString().split("\t");
			// Each value must be exactly "id\tscore" as PreprocessMapper writes it; any other
			// shape ends the whole process with status -1.
			if (tokens.length != 2){
				System.out.println("Input data of Preprocess is Error!");
				System.exit(-1);
			}
			String iid = tokens[0];
			Double sco = Double.parseDouble(tokens[1]);
			res.add(new AbstractMap.SimpleEntry<String, Double>(iid, sco));
		}
		/*
		filter: just keep users from min to max
		*/
		if (res.size() < ubarMin){
			reporter.incrCounter(UbarRangeCounter.MinUserCounter, 1L);
			return;
		}else if (res.size() > ubarMax){
			reporter.incrCounter(UbarRangeCounter.MaxUserCounter, 1L);
			if (ubarMethod.equalsIgnoreCase(Consts.SampleFilter)) {
				// Shuffling before the ubarMax cut keeps a random subset of entries.
				Collections.shuffle(res);
			}else if (ubarMethod.equalsIgnoreCase(Consts.NormalFilter)) {
				// Normal mode discards the oversized user entirely.
				return;
			}else if (ubarMethod.equalsIgnoreCase(Consts.AscendFilter)
					|| ubarMethod.equalsIgnoreCase(Consts.DescendFilter)) {
				// Ascend mode puts larger scores first and so keeps the highest ubarMax scores,
				// while Descend keeps the lowest; e.g. scores 5, 1, 3 with ubarMax 2 keep 5 and 3
				// under Ascend. An unmatched mode keeps arrival order.
				Collections.sort(res, new Comparator<Map.Entry<String, Double>>() {
					public int compare(Map.Entry<String, Double> o1, Map.Entry<String, Double> o2) {
						if (o1.getValue().doubleValue() == o2.getValue().doubleValue())
							return 0;
						if (o1.getValue() > o2.getValue()) {
							return (ubarMethod.equalsIgnoreCase(Consts.AscendFilter)) ? -1 : 1;
						} else {
							return (ubarMethod.equalsIgnoreCase(Consts.AscendFilter)) ? 1 : -1;
						}
					}
				});
			}
		}else{
			reporter.incrCounter(UbarRangeCounter.NorUserCounter, 1L);
		}

		Map<String, Double> vec = new HashMap<String, Double>();
		// The cap matters only for oversized users; a repeated id keeps its later score because
		// put overwrites.
		for (int idx = 0; idx < ubarMax && idx < res.size(); ++idx) {
			Map.Entry<String,Double> item = res.get(idx);
			String iid = item.getKey();
			Double sco = item.getValue();
			vec.put(iid, sco);
		}

		if (method.equalsIgnoreCase(Consts.Cosine)){
			double sum = 0;
			for (Map.Entry<String,Double> entry : vec.entrySet()){
				sum = sum + entry.getValue() * entry.getValue();
			}
			// Example: scores 3 and 4 give length 5 and become 0.6 and 0.8, so a dot product of
			// two such vectors is their cosine.
			sum = Math.sqrt(sum);
			for (Map.Entry<String,Double> entry : vec.entrySet()){
				// Overwriting values of existing keys while iterating entrySet leaves the
				// HashMap's structure unchanged, so the loop is not disturbed.
				vec.put(entry.getKey(), entry.getValue()/sum);
			}
		}else if (method.equalsIgnoreCase(Consts.CommonNeighbors) ||
				method.equalsIgnoreCase(Consts.JaccardCoefficient) ||
				method.equalsIgnoreCase(Consts.LogLikelihood)){
			for (Map.Entry<String,Double> entry : vec.entrySet()){
				// Any nonzero score, negative included, becomes 1.
				vec.put(entry.getKey(), (entry.getValue() != 0)? 1. : 0.);
			}
		}else if (method.equalsIgnoreCase(Consts.Euclidean)){

		}
		// Joins pairs with semicolons in HashMap iteration order.
		boolean isFirst = true;
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String,Double> entry : vec.entrySet()) {
			if (!isFirst){
				builder.append(";");
			}else{
				isFirst = false;
			}
			builder.append(entry.getKey());
			builder.append(":");
			builder.append(entry.getValue());
		}

		collector.collect(key, new Text(builder.toString()));
	}

}
