/*
 * Sums, per other user, the partial dot products that SimilarityMapper emits for one user key, so
 * fewer and smaller maps reach the reducer. SimilarityReducer calls merge too, so totals are the
 * same whether or not the combiner ran, up to float rounding.
 */
package com.meituan.mobile.recommend.hadoop.mr;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.MapWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;

/*
    combine: uid_i: uid_j:dot
 */
public class SimilarityCombiner extends MapReduceBase implements Reducer<Text, MapWritable, Text, MapWritable> {

	/**
	 * Example: maps {b:2, c:1} and {b:3} merge to {b:5, c:1}. Keys must be Text and values
	 * FloatWritable, or the casts throw.
	 */
	public static MapWritable merge(Iterator<MapWritable> values){
        MapWritable res = new MapWritable();
        while (values.hasNext()) {
            MapWritable cur = values.next();
            for (Map.Entry<Writable, Writable> entry : cur.entrySet()){
                Text uid = (Text)entry.getKey();
                FloatWritable sco = (FloatWritable)entry.getValue();
                if (res.containsKey(uid)){
                    float new_sco = sco.get() + ((FloatWritable) res.get(uid)).get();
                    res.put(uid, new FloatWritable(new_sco));
                }else{
                    res.put(uid, sco);
                }
            }
        }
        return res;
	}

	@Override
	public void reduce(Text key, Iterator<MapWritable> values,
			OutputCollector<Text, MapWritable> collector, Reporter reporter)
			throws IOException {
        MapWritable res = merge(values);
        collector.collect(key, res);
	}
}
