/*
 * Turns each user line "uid\tid:score;id:score" into one record per entry, keyed by item id with
 * the value "uid:score", so the reducer receives every user of an item together. Nothing here
 * catches parse errors, so a line without a tab or an entry without a colon throws out of map.
 */
package com.meituan.mobile.recommend.hadoop.mr;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;

/*
map: uid:iid:score -> iid: uid:score
 */
public class ReverseMapper extends MapReduceBase implements Mapper<LongWritable, Text, Text, Text>{
	            
	@Override
	public void map(LongWritable key, Text value,
			OutputCollector<Text, Text> collector, Reporter reporter)
			throws IOException {
		String[] kv = value.toString().split("\t");
		String uid = kv[0];
		String[] vals = kv[1].split(";");
		for(String val : vals){
			String[] tokens = val.split(":");
			String iid = tokens[0];
			// The score text is carried over unchanged from the preprocessing output.
			String sco = tokens[1];
			collector.collect(new Text(iid), new Text(uid + ":" + sco));
		}
	}

}
