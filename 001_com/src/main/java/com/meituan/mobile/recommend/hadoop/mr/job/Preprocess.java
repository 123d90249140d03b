/*
 * Configures and runs the first pipeline job, which reads raw input with PreprocessMapper and
 * groups it in PreprocessReducer. The input format, method and user filter bounds reach both
 * through the job configuration. After the job finishes, the reducer's counters are combined into
 * a user count, which is returned as the tool's exit code. CalcSim treats any value of zero or
 * below as failure.
 */
package com.meituan.mobile.recommend.hadoop.mr.job;

import com.meituan.mobile.recommend.hadoop.mr.PreprocessMapper;
import com.meituan.mobile.recommend.hadoop.mr.PreprocessReducer;
import com.meituan.mobile.recommend.hadoop.mr.util.Consts;

import java.io.IOException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.Counters;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.RunningJob;
import org.apache.hadoop.mapred.TextInputFormat;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.mapred.lib.MultipleInputs;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class Preprocess extends Configured implements Tool {
	private String inputDir;
	private String inputFormat;
	private String outputDir;
	private String method;
	private int ubarMin;
	private int ubarMax;
	private String ubarMethod;
	private String taskQueue;
	private int mapperNum;
	private int reducerNum;

	/**
	 * Expects ten positional arguments in the order CalcSim builds them. Any exception, whether a
	 * missing or non-numeric argument or a failed job, is printed and turned into -1.
	 */
	public int run(String[] args) throws Exception {
		int userCnt = 0;
		try {
			inputDir = args[0];
			inputFormat = args[1];
			outputDir = args[2];
			method = args[3];
			ubarMin = Integer.parseInt(args[4]);
			ubarMax = Integer.parseInt(args[5]);
			ubarMethod = args[6];
			taskQueue = args[7];
			mapperNum = Integer.parseInt(args[8]);
			reducerNum = Integer.parseInt(args[9]);

			JobConf conf = new JobConf(getConf(), Preprocess.class);

			Path inpath = new Path(inputDir);
			MultipleInputs.addInputPath(conf, inpath, TextInputFormat.class,
					PreprocessMapper.class);
			conf.set(Consts.InputFormatStr, inputFormat);
			conf.set(Consts.MethodStr, method);
			conf.setInt(Consts.UbarMinStr, ubarMin);
			conf.setInt(Consts.UbarMaxStr, ubarMax);
			conf.set(Consts.UbarMethodStr, ubarMethod);
			conf.setNumMapTasks(mapperNum);
			conf.setMapOutputKeyClass(Text.class);
			conf.setMapOutputValueClass(Text.class);

			conf.setReducerClass(PreprocessReducer.class);
			conf.setNumReduceTasks(reducerNum);
			conf.setOutputKeyClass(Text.class);
			conf.setOutputValueClass(Text.class);
			Path outpath = new Path(outputDir);
			FileOutputFormat.setOutputPath(conf, outpath);
			conf.setOutputFormat(TextOutputFormat.class);

			conf.setJobName("CalcSim_Preprocess");
			conf.set(Consts.JobQueueStr, taskQueue);
			RunningJob rj = JobClient.runJob(conf);
			Counters cs = rj.getCounters();

			long norUserCnt = cs
					.getCounter(PreprocessReducer.UbarRangeCounter.NorUserCounter);
			long maxUserCnt = cs
					.getCounter(PreprocessReducer.UbarRangeCounter.MaxUserCounter);
			// The normal filter uses only NorUserCounter; any other filter also adds
			// MaxUserCounter. E.g. 900 and 100 give 900 for the normal filter and 1000 otherwise.
			// The long counters are narrowed to int.
			if (ubarMethod.equalsIgnoreCase(Consts.NormalFilter))
				userCnt = (int) norUserCnt;
			else
				userCnt = (int) (norUserCnt + maxUserCnt);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		return userCnt;

	}

	/**
	 * The exit status is the user count, so a successful run also ends with a non-zero status.
	 */
	public static void main(String[] args) throws IOException, Exception {
		int status = ToolRunner.run(new Preprocess(), args);
		System.exit(status);
	}
}
