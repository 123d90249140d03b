/*
 * For one item line "iid\tuid:score;uid:score", emits for each user of the item a map from every
 * other user of that item to the product of their two scores. Summed over all items by the
 * combiner and reducer, these products give the dot product of two users' vectors. Work and output
 * grow with the square of the users per item, which the ibarMax cap in ReverseReducer limits.
 */
package com.meituan.mobile.recommend.hadoop.mr;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.MapWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;

/*
map: iid: uid_i:sco_i;uid_j:sco_j;... -> uid_i: uid_j:sco_i*sco_j
 */
public class SimilarityMapper extends MapReduceBase implements Mapper<LongWritable, Text, Text, MapWritable> {

	@Override
	public void map(LongWritable key, Text value,
			OutputCollector<Text, MapWritable> collector, Reporter reporter)
			throws IOException {
        String[] kvList = value.toString().split("\t",-1);
        String[] vList = kvList[1].split(";",-1);
        Map<String, Float> vMap = new HashMap<String, Float>();
        for(int idx = 0; idx < vList.length ;++idx){
            String[] tokens = vList[idx].split(":");
            String uid = tokens[0];
            Float sco = Float.parseFloat(tokens[1]);
            // A uid listed twice keeps its last score.
            vMap.put(uid, sco);
        }
        //emit if (uid_i,uid_j) then emit (uid_i,uid_j,dot) dot=sco_i*sco_j
        for (Map.Entry<String, Float> out_entry : vMap.entrySet()) {
            MapWritable oMap = new MapWritable();
            for (Map.Entry<String, Float> in_entry : vMap.entrySet()) {
                // Pairs each user with every other but not itself; e.g. a:2, b:3, c:1 give a ->
                // {b:6, c:2}, b -> {a:6, c:3}, c -> {a:2, b:3}, so each pair appears under both
                // users.
                if(out_entry.getKey().compareTo(in_entry.getKey()) != 0){
                    oMap.put(new Text(in_entry.getKey()), new FloatWritable(out_entry.getValue() * in_entry.getValue()));
                } 
            }
            // An item's only user produces an empty map and is not emitted.
            if(!oMap.isEmpty()){
                collector.collect(new Text(out_entry.getKey()), oMap);
            }
        }
	}
}
