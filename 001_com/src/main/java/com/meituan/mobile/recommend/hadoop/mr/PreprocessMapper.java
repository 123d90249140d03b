/*
 * Parses raw input lines into records keyed by uid with the value "id\tscore", one record per
 * entry, so the reducer can gather all entries of one user. The configured input format picks one
 * of three layouts: comma-separated uid,iid,score; uid, a comma, then a semicolon list of
 * iid:score; or uid, a comma, then a semicolon list of type:iid whose score is fixed at 1. Each
 * emitted entry increments the valid counter. A line that fails to parse increments the invalid
 * counter instead.
 */
package com.meituan.mobile.recommend.hadoop.mr;

import com.meituan.mobile.recommend.hadoop.mr.util.Consts;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;

public class PreprocessMapper extends MapReduceBase implements Mapper<LongWritable, Text, Text, Text> {
	
	/**
	 * Job counters for emitted entries and for lines that threw while parsing.
	 */
	private enum NonZeroCounter {
		ValidNonZeroCounter, InvalidNonZeroCounter
	};

	private String inputFormat;
	
	@Override
	public void configure(JobConf conf) {
		// Read once per task; a missing key ends the JVM with status 1.
		inputFormat = conf.get(Consts.InputFormatStr);
		if (inputFormat == null) {
			System.out
					.println("inputFormat variable in Preprocess Mapper is null, Error!");
			System.exit(1);
		}
	}

	@Override
	public void map(LongWritable key, Text value,
			OutputCollector<Text, Text> collector, Reporter reporter)
			throws IOException {
		try {
			// The -1 limit keeps trailing empty fields, so "u1,i1," yields three tokens and fails
			// at parseDouble, landing in the invalid counter.
			String[] tokens = value.toString().split(",",-1);
			if (inputFormat.equalsIgnoreCase(Consts.InputFsFormat)) {
				String uid = tokens[0];
				String iid = tokens[1];
				// Parsing and reprinting normalizes the score text, e.g. "3" becomes "3.0".
				double sco = Double.parseDouble(tokens[2]);
				String val = iid + "\t" + String.valueOf(sco);
				reporter.incrCounter(NonZeroCounter.ValidNonZeroCounter, 1L);
				collector.collect(new Text(uid), new Text(val));
			} else if (inputFormat.equalsIgnoreCase(Consts.InputFvFormat)){
				String uid = tokens[0];
				String[] kvList = tokens[1].split(";");
				for (String element : kvList) {
					String[] vals = element.split(":");
					String iid = vals[0];
					// The score text is passed on unparsed; PreprocessReducer parses it later.
					String sco = vals[1];
					reporter.incrCounter(NonZeroCounter.ValidNonZeroCounter, 1L);
					collector.collect(new Text(uid), new Text(iid + "\t" + sco));
				}
			} else if (inputFormat.equalsIgnoreCase(Consts.InputSpFormat)){
				String uid = tokens[0];
				String[] kvList = tokens[1].split(";");
				for (String element : kvList){
					String[] vals = element.split(":");
					String type = vals[0];
					String iid = vals[1];
					reporter.incrCounter(NonZeroCounter.ValidNonZeroCounter, 1L);
					// The type is joined to the id, e.g. "shop:42" becomes key "shop_42" with
					// value "1.", which later parses as 1.0.
					collector.collect(new Text(uid), new Text(type + "_" + iid + "\t" + "1."));
				}
			}
		} catch (Exception e) {
			// In the list formats, entries before a malformed one are already emitted, so one line
			// can add to both counters.
			reporter.incrCounter(NonZeroCounter.InvalidNonZeroCounter, 1L);
		}
	}

}
