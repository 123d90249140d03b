/*
 * Joins all "uid:score" values of one item into a semicolon-separated line, applying to items the
 * same count filter PreprocessReducer applies to users. Items with fewer than ibarMin users are
 * dropped. Items with more than ibarMax users are dropped in normal mode, shuffled in sample mode,
 * and otherwise kept in arrival order. At most ibarMax users of any item are written, as the item
 * line SimilarityMapper reads.
 */
package com.meituan.mobile.recommend.hadoop.mr;

import com.meituan.mobile.recommend.hadoop.mr.util.Consts;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;

/*
reduce: iid: uid:score ... -> iid: uid:score;uid:score;...
 */
public class ReverseReducer extends MapReduceBase implements Reducer<Text, Text, Text, Text> {
	private int ibarMin;
	private int ibarMax;
	private String ibarMethod;
	
	public enum IbarRangeCounter {
        MinItemCounter,
        NorItemCounter,
        MaxItemCounter
		}
	
	@Override
	public void configure(JobConf conf) {
        // Defaults 0 and Integer.MAX_VALUE leave every item in range.
        ibarMin = conf.getInt(Consts.IbarMinStr, 0);
        ibarMax = conf.getInt(Consts.IbarMaxStr, Integer.MAX_VALUE);
        // Compared only when an item has more than ibarMax users.
        ibarMethod = conf.get(Consts.IbarMethodStr);
		}

	@Override
	public void reduce(Text key, Iterator<Text> values,
			OutputCollector<Text, Text> collector, Reporter reporter)
			throws IOException {

		List<String> res = new ArrayList<String>();
		
		while (values.hasNext()) {
			res.add(values.next().toString());
		}
		/*
		filter: just keep items from min to max
		*/
		if (res.size() < ibarMin){
			reporter.incrCounter(IbarRangeCounter.MinItemCounter, 1L);
			return;
		}else if (res.size() > ibarMax){
			reporter.incrCounter(IbarRangeCounter.MaxItemCounter, 1L);
			if (ibarMethod.equalsIgnoreCase(Consts.NormalFilter)) {
				return;
			}else if (ibarMethod.equalsIgnoreCase(Consts.SampleFilter)){
				Collections.shuffle(res);
			}
		}else{
			reporter.incrCounter(IbarRangeCounter.NorItemCounter, 1L);
		}
		StringBuilder builder = new StringBuilder();
		// Example: ibarMax 2 with values a:1, b:1, c:1 in sample mode writes two of the three in
		// shuffled order, such as "c:1;a:1".
		for (int idx = 0; idx < ibarMax && idx < res.size(); ++idx) {
			if (idx != 0) {
				builder.append(";");
			}
			builder.append(res.get(idx));
		}

		collector.collect(key, new Text(builder.toString()));
	}
}
