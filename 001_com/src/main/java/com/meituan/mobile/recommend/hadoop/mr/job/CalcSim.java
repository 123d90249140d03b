/*
 * Drives a four-stage Hadoop pipeline that computes similarity between users from score input.
 * Command-line options are parsed into the static fields below, and a timestamped temporary
 * directory is created next to the output directory. Preprocess, Norm, Reverse and Similarity then
 * run in that order through ToolRunner, each receiving a positional string array. Norm and Reverse
 * both read Preprocess output. Similarity reads Reverse output, Norm's single part file and the
 * item count returned by Reverse. parseOption must succeed before initial, which reads outputDir,
 * and the finally block in main removes the temporary directory whether or not the stages succeed.
 */
package com.meituan.mobile.recommend.hadoop.mr.job;

import com.meituan.mobile.recommend.hadoop.mr.util.Consts;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.ToolRunner;

public class CalcSim {
	/**
	 * How many most similar entries Similarity keeps; 30 unless the top-k option is given.
	 */
	private static int topk;
	/**
	 * User count that Preprocess returns as its exit code; here it is only printed.
	 */
	private static int uCnt;
	/**
	 * Item count that Reverse returns as its exit code, passed on to Similarity as a string
	 * argument.
	 */
	private static int iCnt;

	private static String method;

	/**
	 * Bounds handed to Preprocess for filtering users, defaulting to 0 and Integer.MAX_VALUE;
	 * ubarMethod decides which of Preprocess's counters make up the user count.
	 */
	private static int ubarMin;
	private static int ubarMax;
	private static String ubarMethod;

	/**
	 * Bounds handed to Reverse, which reports how many items have related user list counts below,
	 * between and above them.
	 */
	private static int ibarMin;
	private static int ibarMax;
	private static String ibarMethod;

	/**
	 * Similarity range handed to Similarity as strings; defaults are 0.0 and Float.MAX_VALUE.
	 */
	private static float simbarMin;
	private static float simbarMax;

	private static String inputDir;
	private static String inputFormat;
	private static String outputDir;

	/**
	 * Set by initial to a directory beside outputDir; the three stage paths below are
	 * subdirectories of it.
	 */
	private static String tmpOutpath;
	private static String preprocessOutpath;
	private static String normOutpath;
	private static String reverseOutpath;

	/**
	 * Queue name and task counts shared by every stage; Norm is given no reducer count and runs
	 * one reducer.
	 */
	private static String taskQueue;
	private static int mapperNum;
	private static int reducerNum;

	/**
	 * Numbers the entries from zero, one tab-indented line each after a header, e.g. {"a","b"}
	 * gives "availables:\n\t0. a\n\t1. b\n". Used in the option help text and in checkMethods'
	 * error output.
	 */
	public static String printMethods(String[] methods) {
		StringBuilder builder = new StringBuilder();
		builder.append("availables:\n");
		for (int idx = 0; idx < methods.length; idx++) {
			builder.append("\t" + String.valueOf(idx) + ". " + methods[idx]);
			builder.append("\n");
		}
		return builder.toString();
	}

	/**
	 * Accepts method if it equals any entry ignoring case, so "A" passes where "a" is listed; a
	 * null method matches nothing. On no match it prints info followed by the numbered list and
	 * returns false.
	 */
	public static boolean checkMethods(String[] methods, String method,
			String info) {
		boolean flag = false;
		for (int idx = 0; idx < methods.length; idx++) {
			if (methods[idx].equalsIgnoreCase(method))
				flag = true;
		}
		if (!flag) {
			System.out.print(info + printMethods(methods));
			return false;
		}
		return true;
	}

	/**
	 * Declares every option, then fills the static fields, applying defaults for anything omitted.
	 * Returns false when help is shown, on a ParseException, when input or output is missing, or
	 * when a method or format name is not in its Consts list. A non-numeric value for a number
	 * option throws NumberFormatException out of this method instead of returning false.
	 */
	public static boolean parseOption(String[] args) {
		CommandLineParser parser = new GnuParser();
		Options options = new Options();
		options.addOption("k", Consts.TopkStr, true,
				"keep top k similar items \n" + "defualt 30");
		options.addOption("m", Consts.MethodStr, true, "similarity methos, "
				+ printMethods(Consts.Similarity) + "default `"
				+ Consts.Cosine + "`");

		options.addOption("i", Consts.InputStr, true,
				"input data's directory");
		options.addOption(
				"iS",
				Consts.InputFormatStr,
				true,
				"input data format: \n"
						+ "fs: (uid, iid, sco), ...\n"
						+ "fv: (uid, iid:sco;iid:sco ...)\ndefault:"
						+ Consts.InputFsFormat);
		options.addOption(
				"o",
				Consts.OutputStr,
				true,
				"output data's directory, format: \nuid\tsim_uid1:sco;"
						+ "sim_uid2:sco\n...");
		options.addOption("h", "help", false, "detail information");

		options.addOption("uG", Consts.UbarMinStr, true,
				"minimum filter bar of users \n" + "default 0");
		options.addOption("uF", Consts.UbarMaxStr, true,
				"maximum filter bar of users \n" + "defualt MAX_VALUE");
		options.addOption("uFM", Consts.UbarMethodStr, true,
				"filter methods, " + printMethods(Consts.Filter)
						+ "default `" + Consts.NormalFilter + "`");

		options.addOption("iG", Consts.IbarMinStr, true,
				"minimum filter bar of items \n" + "default 0");
		options.addOption("iF", Consts.IbarMaxStr, true,
				"maximum filter bar of items \n" + "default MAX_VALUE");
		options.addOption("iFM", Consts.IbarMethodStr, true,
				"filter methods, " + printMethods(Consts.Filter)
						+ "default `" + Consts.SampleFilter + "`");

		options.addOption("sG", Consts.SimbarMinStr, true,
				"minimum filter bar of similarity \n" + "default 0.");
		options.addOption("sF", Consts.SimbarMaxStr, true,
				"maximum filter bar of similarity \n" + "defualt Max_VALUE");

		options.addOption("tQ", Consts.TaskQueueStr, true,
				"task queue of the job \n" + "default `"
						+ Consts.DefaultJobQueueStr + "`");
		options.addOption("mN", Consts.MapperNumStr, true,
				"number of mapper task \n" + "default 128");
		options.addOption("rN", Consts.ReducerNumStr, true,
				"number of reducer task \n" + "default 32");

		try {
			CommandLine cmd = parser.parse(options, args);
			// Help is also shown for an empty argument list, so running with no arguments starts
			// no job.
			if (cmd.hasOption('h') || cmd.hasOption("help") || args.length == 0) {
				HelpFormatter formatter = new HelpFormatter();
				String header = "Calculate similarity between users\nOptions:";
				String footer = "For more details, please check wiki:\n"
						+ "http://wiki.example/pages/viewpage."
						+ "action?pageId=192956965";
				formatter.printHelp("CalcSim", header, options, footer, true);
				return false;
			}

			topk = cmd.getOptionValue(Consts.TopkStr) == null ? 30
					: Integer.valueOf(cmd.getOptionValue(Consts.TopkStr));
			method = cmd.getOptionValue(Consts.MethodStr, Consts.Cosine);
			inputDir = cmd.getOptionValue(Consts.InputStr);
			inputFormat = cmd.getOptionValue(Consts.InputFormatStr,
					Consts.InputFsFormat);
			outputDir = cmd.getOptionValue(Consts.OutputStr);

			ubarMin = cmd.getOptionValue(Consts.UbarMinStr) == null ? 0
					: Integer.parseInt(cmd.getOptionValue(Consts.UbarMinStr));
			ubarMax = cmd.getOptionValue(Consts.UbarMaxStr) == null ? Integer.MAX_VALUE
					: Integer.parseInt(cmd.getOptionValue(Consts.UbarMaxStr));
			ubarMethod = cmd.getOptionValue(Consts.UbarMethodStr,
					Consts.NormalFilter);

			ibarMin = cmd.getOptionValue(Consts.IbarMinStr) == null ? 0
					: Integer.parseInt(cmd.getOptionValue(Consts.IbarMinStr));
			ibarMax = cmd.getOptionValue(Consts.IbarMaxStr) == null ? Integer.MAX_VALUE
					: Integer.parseInt(cmd.getOptionValue(Consts.IbarMaxStr));
			ibarMethod = cmd.getOptionValue(Consts.IbarMethodStr,
					Consts.SampleFilter);

			simbarMin = cmd.getOptionValue(Consts.SimbarMinStr) == null ? 0.0F
					: Float.parseFloat(cmd
							.getOptionValue(Consts.SimbarMinStr));
			simbarMax = cmd.getOptionValue(Consts.SimbarMaxStr) == null ? Float.MAX_VALUE
					: Float.parseFloat(cmd
							.getOptionValue(Consts.SimbarMaxStr));

			taskQueue = cmd.getOptionValue(Consts.TaskQueueStr,
					Consts.DefaultJobQueueStr);
			mapperNum = cmd.getOptionValue(Consts.MapperNumStr) == null ? 128
					: Integer.parseInt(cmd
							.getOptionValue(Consts.MapperNumStr));
			reducerNum = cmd.getOptionValue(Consts.ReducerNumStr) == null ? 32
					: Integer.parseInt(cmd
							.getOptionValue(Consts.ReducerNumStr));

			// Input and output are the only options without a default, so they are the only ones
			// that can still be missing here.
			if (inputDir == null || outputDir == null) {
				System.out.println("input or output directory is needed!!!");
				return false;
			}

			// All four checks run before the combined test, so every invalid name is reported in
			// one run, not just the first.
			boolean simFlag = checkMethods(Consts.Similarity, method,
					"Similarity methods, ");
			boolean ubarMethodFlag = checkMethods(Consts.Filter, ubarMethod,
					"User filter methods, ");
			boolean ibarMethodFlag = checkMethods(Consts.Filter, ibarMethod,
					"Item filter methods, ");
			boolean inputFormatFlag = checkMethods(Consts.InputFormat,
					inputFormat, "Input Format, ");

			if (!simFlag || !ubarMethodFlag || !ibarMethodFlag
					|| !inputFormatFlag)
				return false;
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Returns false when outputDir already exists. Otherwise it creates a sibling directory named
	 * after the current time in milliseconds, e.g. output /data/sim gives /data/.tmp_<millis>. It
	 * also returns false if that path exists or mkdirs fails; the three stage paths are set only
	 * on success.
	 */
	public static boolean initial() throws IOException, Exception {
		FileSystem hdfs = FileSystem.get(new Configuration());
		Path hdfsOutputDir = new Path(outputDir);
		if (hdfs.exists(hdfsOutputDir)) {
			System.out
					.printf("Output directory %s already exist, please "
							+ "make sure and try again!\n", outputDir);
			return false;
		}

		tmpOutpath = hdfsOutputDir.getParent().toString() + "/.tmp_"
				+ String.valueOf(System.currentTimeMillis());
		Path hdfsTmpOutpath = new Path(tmpOutpath);
		if (hdfs.exists(hdfsTmpOutpath) || !hdfs.mkdirs(hdfsTmpOutpath)) {
			System.out
					.printf("Temporary direcotry %s already exist, "
							+ "please make sure and try again!\n", tmpOutpath);
			return false;
		}
		preprocessOutpath = tmpOutpath + "/preprocessOutpath";
		normOutpath = tmpOutpath + "/normOutpath";
		reverseOutpath = tmpOutpath + "/reverseOutpath";
		return true;
	}

	public static void main(String[] args) {
		boolean parseFlag = parseOption(args);
		if (!parseFlag)
			return;

		try {
			boolean initFlag = initial();
			if (!initFlag)
				return;

			// Order must match the indices Preprocess.run reads: input, format, output, method,
			// user bounds, user filter, queue, mapper count, reducer count.
			String[] preprocessArgs = { inputDir, inputFormat,
					preprocessOutpath, method, String.valueOf(ubarMin),
					String.valueOf(ubarMax), ubarMethod, taskQueue,
					String.valueOf(mapperNum), String.valueOf(reducerNum) };
			int exitCode = ToolRunner
					.run(new Preprocess(), preprocessArgs);
			// Preprocess returns its user count as the exit code and -1 on failure, so a count of
			// zero users also stops the pipeline.
			if (exitCode <= 0) {
				throw new Exception("Preprocess Error!!!");
			} else {
				uCnt = exitCode;
				System.out.println("available user cnt:" + uCnt);
			}
			System.out.println("Process finish!!!");

			// Norm reads Preprocess output, so it must run after Preprocess.
			String[] normArgs = { preprocessOutpath, normOutpath, method,
					taskQueue, String.valueOf(mapperNum) };
			exitCode = ToolRunner.run(new Norm(), normArgs);
			if (exitCode != 0) {
				throw new Exception("Norm Error!!!");
			}
			System.out.println("Norm finish!!!");

			String[] reverseArgs = { preprocessOutpath, reverseOutpath,
					String.valueOf(ibarMin), String.valueOf(ibarMax),
					ibarMethod, taskQueue, String.valueOf(mapperNum),
					String.valueOf(reducerNum) };
			exitCode = ToolRunner.run(new Reverse(), reverseArgs);
			// Like Preprocess, Reverse returns its item count or -1, so zero items stops the
			// pipeline before Similarity.
			if (exitCode <= 0) {
				throw new Exception("Reverse Error!!!");
			} else {
				iCnt = exitCode;
				System.out.println("available item cnt " + iCnt);
			}
			System.out.println("Reverse finish!!!");

			// A single path to part-00000 is enough because Norm runs exactly one reducer, so all
			// of its output is in that file.
			String[] similarityArgs = { reverseOutpath, outputDir,
					normOutpath + "/part-00000", method,
					String.valueOf(topk), String.valueOf(iCnt),
					String.valueOf(simbarMin), String.valueOf(simbarMax),
					taskQueue, String.valueOf(mapperNum),
					String.valueOf(reducerNum) };
			exitCode = ToolRunner.run(new Similarity(), similarityArgs);
			if (exitCode != 0) {
				throw new Exception("Similarity Error!!!");
			}
			System.out.println("Similarity finish!!!");
		} catch (Exception e) {
			// Passed on after the finally block below, so a failed run exits non-zero.
			throw new RuntimeException(e);
		} finally {
			// remove the temporary directory, if one was set up
			if (tmpOutpath != null) {
				try {
					FileSystem hdfs = FileSystem.get(new Configuration());
					Path hdfsTmpOutpath = new Path(tmpOutpath);
					if (hdfs.exists(hdfsTmpOutpath)) {
						// Recursive delete removes every stage's intermediate output; only the
						// result in outputDir remains.
						hdfs.delete(hdfsTmpOutpath, true);
					}
				} catch (IOException e) {
					// Only printed, so a cleanup failure cannot replace an exception already
					// propagating from the catch block.
					e.printStackTrace();
				}
			}
		}
	}
}
