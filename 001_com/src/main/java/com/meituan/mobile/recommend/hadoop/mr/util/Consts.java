/*
 * Holds the job's shared string constants. These are the accepted similarity method and filter
 * names, each set also gathered into an array, the input format codes, and the keys under which
 * parameters are stored in a Hadoop job configuration. Similarity uses MethodStr, TopkStr,
 * UserCntStr, SimbarMinStr, SimbarMaxStr and JobQueueStr when it fills its JobConf.
 */
package com.meituan.mobile.recommend.hadoop.mr.util;

public class Consts {
	public static String Cosine = "cosine";
	public static String Euclidean = "euclidean";
	public static String CommonNeighbors = "commonneighbors";
	public static String LogLikelihood = "loglikelihood";
	public static String JaccardCoefficient = "jaccardcoefficient";
	public static String[] Similarity = { Cosine, Euclidean, CommonNeighbors,
			LogLikelihood, JaccardCoefficient };

	public static String SampleFilter = "sample";
	public static String AscendFilter = "ascend";
	public static String DescendFilter = "descend";
	public static String NormalFilter = "normal";
	public static String[] Filter = { SampleFilter, AscendFilter, DescendFilter,
			NormalFilter };

	/**
	 * Hadoop's own property naming the scheduler queue a job is submitted to; Similarity sets it
	 * from its ninth argument.
	 */
	public static String JobQueueStr = "mapred.job.queue.name";
	public static String DefaultJobQueueStr = "root.hadoop-dataapp.recomm";

	public static String TaskQueueStr = "taskQueue";

	public static String InputStr = "input";
	public static String InputFormatStr = "inputFormat";
	public static String InputFsFormat = "fs";
	public static String InputFvFormat = "fv";
	public static String InputSpFormat = "sp";
	public static String[] InputFormat = { InputFsFormat, InputFvFormat,
			InputSpFormat };

	public static String OutputStr = "output";

	/**
	 * Keys into the job configuration; Similarity writes method, topk, uCnt and the simbar pair
	 * under these names, so code reading them back must use the same strings.
	 */
	public static String MethodStr = "method";
	public static String TopkStr = "topk";
	public static String UserCntStr = "uCnt";
	public static String UbarMinStr = "ubarMin";
	public static String UbarMaxStr = "ubarMax";
	public static String UbarMethodStr = "ubarMethod";
	public static String IbarMinStr = "ibarMin";
	public static String IbarMaxStr = "ibarMax";
	public static String IbarMethodStr = "ibarMethod";
	public static String SimbarMinStr = "simbarMin";
	public static String SimbarMaxStr = "simbarMax";

	public static String MapperNumStr = "mapperNum";
	public static String ReducerNumStr = "reducerNum";

}
