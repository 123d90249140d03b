/*
 * Turns each user's summed dot products into similarity scores and writes that user's top-k
 * similar users. configure must run before reduce: it reads the method, topk, user count and
 * similarity bounds, and loads per-user norms from the distributed-cache file whose name matches
 * normPath. reduce merges incoming maps with SimilarityCombiner.merge and scores each pair with
 * calcSim from both users' norms. It drops scores outside [simbarMin, simbarMax] and keeps topk
 * entries in a priority queue, writing "uid\tuid_j:sim;...".
 */
package com.meituan.mobile.recommend.hadoop.mr;

import com.meituan.mobile.recommend.hadoop.mr.util.Consts;
import com.meituan.mobile.recommend.hadoop.mr.util.LogLikelihoodRatio;
import com.meituan.mobile.recommend.hadoop.mr.util.UserSimilarity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Vector;

import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.MapWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;

/*
 reduce: uid_i: uid_j:dot -> uid_i: uid_j, sim(uid_i,uid_j)
 */
public class SimilarityReducer extends MapReduceBase implements Reducer<Text, MapWritable, Text, Text> {
	/**
	 * Number of similar users kept per user; defaults to 30.
	 */
	private int topk;
    /**
     * Total user count, read only by the log-likelihood branch; defaults to 0.
     */
    private int uCnt;
	private String method;
	private String normPath;
	/**
	 * Maps uid to the number NormMapper emitted for it; filled in configure.
	 */
	Map<String,Float> normMap;
    private float simbarMin;
    private float simbarMax;
    
	/**
	 * Reads "uid\tnumber" lines. A read error stops reading and returns what was loaded so far,
	 * while a malformed number propagates after the reader is closed.
	 */
	private static Map<String,Float> loadNorm(String inpath) throws IOException {
		BufferedReader fp = new BufferedReader(new FileReader(inpath));
		Map<String, Float> res = new HashMap<String, Float>();
		String line = null;
		try {
			while ((line = fp.readLine()) != null){
				String[] tokens = line.split("\t");
				String uid = tokens[0];
				Float sco = Float.parseFloat(tokens[1]);
				res.put(uid, sco);
			}
		}catch (IOException e){
			e.printStackTrace();
		}finally{
			fp.close();
		}
		return res;
	}
	
	@Override
	public void configure(JobConf conf) {
		topk = conf.getInt(Consts.TopkStr, 30);
		method = conf.get(Consts.MethodStr);
		if (method == null){
			System.out.println("method variable in Similarity Reducer is null, Error!");
			System.exit(1);
		}
		uCnt = conf.getInt(Consts.UserCntStr, 0);
		normPath = conf.get("normPath");
        simbarMin = conf.getFloat(Consts.SimbarMinStr, 0);
        simbarMax = conf.getFloat(Consts.SimbarMaxStr, Float.MAX_VALUE);

        try {
        	// Only a cached file whose base name equals the last path component of normPath is
        	// loaded; if several match, the last one wins.
        	String normCacheName = new Path(normPath).getName();
        	Path[] cachedFiles = DistributedCache.getLocalCacheFiles(conf);
            for(Path p : cachedFiles){
            	if(p.getName().equals(normCacheName)) {
	            	normMap = loadNorm(p.toString());
            		}
            }
        } catch (IOException e) {
			e.printStackTrace();
		}
        System.out.println("norm path:" + normPath);
        System.out.println("user cnt:" + uCnt);
        System.out.println("norm map size:" + normMap.size());
	}
	
	/**
	 * For cosine the dot already is the cosine, since PreprocessReducer scaled vectors to unit
	 * length. For common neighbors the dot of 0/1 vectors is the count of shared entries.
	 */
	public float calcSim(float dot, float normI, float normJ, String method){
		float sim = 0;
		if (method.equalsIgnoreCase(Consts.Cosine) ||
				method.equalsIgnoreCase(Consts.CommonNeighbors)){
			sim = dot;
			
		}else if (method.equalsIgnoreCase(Consts.Euclidean)){
			// Uses |x-y|^2 = |x|^2 - 2x·y + |y|^2 with the sums of squares from NormMapper, where
			// max(0, …) absorbs negative rounding results; e.g. norms 13 and 5 with dot 7 give
			// distance 2 and similarity 1/3.
			sim = (float) (1 / (1 + Math.sqrt(Math.max(0, normI - 2 * dot + normJ))));
			
		}else if (method.equalsIgnoreCase(Consts.JaccardCoefficient)){
			// With 0/1 vectors the norms are set sizes, so this is intersection over union; e.g.
			// sizes 3 and 4 sharing 2 give 2/5.
			sim = dot / (normI + normJ - dot);
			
		}else if (method.equalsIgnoreCase(Consts.LogLikelihood)){
			// The four cells are both, only I, only J and neither out of uCnt; e.g. norms 3 and 4,
			// dot 2, uCnt 10 give 2, 1, 2, 5.
			sim = (float) LogLikelihoodRatio.logLikelihoodRatio((long)dot,
					(long)(normI-dot), (long)(normJ-dot), (long)(uCnt-normI-normJ+dot));
		}
		return sim;
	}
	
	@Override
	public void reduce(Text key, Iterator<MapWritable> values,
			OutputCollector<Text, Text> collector, Reporter reporter)
			throws IOException {
		String uid = key.toString();
		// normI and normJ are unboxed when passed to calcSim, so a uid absent from the norm file
		// throws there.
		Float normI = normMap.get(uid);
		MapWritable dotsMap = SimilarityCombiner.merge(values);
		PriorityQueue<UserSimilarity> pqueue = new PriorityQueue<UserSimilarity>();
		for (Map.Entry<Writable, Writable> entry : dotsMap.entrySet()){
			String cuid = ((Text)entry.getKey()).toString();
			Float normJ = normMap.get(cuid);
			Float dot = ((FloatWritable)entry.getValue()).get();
			float sim = calcSim(dot, normI, normJ, method);
			
			/* Filter: just keep simbar: [min, max] */
            if (sim < simbarMin || sim > simbarMax) {
                continue;
            }
			UserSimilarity us = new UserSimilarity(uid, cuid, sim);
			// Fills the queue up to topk, then replaces its head only on a strictly higher score,
			// so a tie with the head keeps the earlier user.
			if(pqueue.size() < topk){
				pqueue.add(us);
			}else if(pqueue.peek().getSimilarity() < sim){
				pqueue.poll();
				pqueue.add(us);
			}
		}
		// The merged map is emptied once all its entries are scored.
		dotsMap.clear();
		Vector<String> res = new Vector<String>();
		while(!pqueue.isEmpty()){
			UserSimilarity us = pqueue.poll();
			res.add(us.getUserJ() + ":" + String.valueOf(us.getSimilarity()));
		}
		StringBuilder builder = new StringBuilder();
		// Reads the polled list backwards, so the last-polled entry comes first in the line.
		for(int idx=res.size()-1;idx >= 0;--idx){
			builder.append(res.get(idx));
			if(idx != 0) builder.append(";");
		}
		collector.collect(new Text(uid), new Text(builder.toString()));
	}
}
