/*
 * Reads one preprocessed user line, "uid", a tab, then semicolon-separated id:score pairs, and
 * emits the uid with one number whose meaning depends on the configured similarity method.
 * configure must run first, because map branches on the method string it stores. For Euclidean the
 * number is the sum of squared scores. For Jaccard and log-likelihood it is the count of pairs,
 * and for cosine, common neighbors or any unmatched method it is -1.
 */
package com.meituan.mobile.recommend.hadoop.mr;

import com.meituan.mobile.recommend.hadoop.mr.util.Consts;

import java.io.IOException;

import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;

public class NormMapper extends MapReduceBase implements Mapper<LongWritable, Text, Text, DoubleWritable> {
	/**
	 * Method name from the job configuration, compared case-insensitively against the Consts names
	 * in map.
	 */
	private String method;
	
	@Override
	public void configure(JobConf conf) {
		method = conf.get(Consts.MethodStr);
		// A missing key ends the whole JVM with status 1 before any map call can see a null
		// method.
		if (method == null){
			System.out.println("method variable in Norm Mapper is null, Error!");
			System.exit(1);
		}
	}

	@Override
	public void map(LongWritable key, Text value,
			OutputCollector<Text, DoubleWritable> collector, Reporter reporter)
			throws IOException {
		try {
            String[] kvList = value.toString().split("\t");
			String uid = kvList[0];
            String[] vList = kvList[1].split(";");
			double norm = -1;
            if (method.equalsIgnoreCase(Consts.Cosine) ||
                    method.equalsIgnoreCase(Consts.CommonNeighbors)){
                norm = -1;
            }else if (method.equalsIgnoreCase(Consts.Euclidean)){
                norm = 0;
                for (int idx = 0 ;idx < vList.length ; ++idx) {
                    String[] tokens = vList[idx].split(":");
                    // Example: "a:2;b:3" gives 4 + 9 = 13; no square root is taken here, since
                    // SimilarityReducer's Euclidean formula expects the squared length.
                    double sco = Double.parseDouble(tokens[1]);
                    norm += (sco * sco);
                }
            }else if (method.equalsIgnoreCase(Consts.JaccardCoefficient) ||
					method.equalsIgnoreCase(Consts.LogLikelihood)){
				// Counts pairs, e.g. "a:1;b:1;c:1" gives 3, which equals the set size for the 0/1
				// scores PreprocessReducer writes for these methods.
				norm = vList.length;
			}
			collector.collect(new Text(uid), new DoubleWritable(norm));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
