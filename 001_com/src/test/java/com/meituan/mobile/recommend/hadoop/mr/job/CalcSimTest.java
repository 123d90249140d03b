/*
 * Runs the whole CalcSim pipeline on a three-user data set in a fresh temporary folder. It checks
 * the similar-user lists written, that an existing output folder is refused, and that a failed
 * step surfaces as an exception. It also checks that only the input and output folders remain
 * afterwards. Option parsing is tested, and the Preprocess and Similarity tools are run on their
 * own through ToolRunner with positional arguments.
 */
package com.meituan.mobile.recommend.hadoop.mr.job;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.util.ToolRunner;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CalcSimTest {
	/**
	 * Removed with everything under it after each test; in holds the input data.
	 */
	private File dir;
	private File in;

	@Before
	public void setUp() throws IOException {
		// The local runner hands Similarity the cached norm file only when every folder above it
		// can be read by all, so this folder is 0755, not 0700.
		dir = Files.createTempDirectory("calcsim",
				PosixFilePermissions.asFileAttribute(PosixFilePermissions
						.fromString("rwxr-xr-x"))).toFile();
		in = new File(dir, "in");
		in.mkdir();
		// u1 scores i1 and i2 with 1, u2 only i1, and u3 scores i2 and i3 with 2, one
		// "user,item,score" per line as the "fs" format reads.
		Files.write(new File(in, "data.txt").toPath(),
				"u1,i1,1\nu1,i2,1\nu2,i1,1\nu3,i2,2\nu3,i3,2\n".getBytes());
	}

	@After
	public void tearDown() throws IOException {
		FileUtil.fullyDelete(dir);
	}

	/**
	 * Rewrites every decimal number in the line to four places, so a result such as 0.70710677
	 * compares as 0.7071. Locale.ROOT keeps the decimal point a '.' whatever the default locale.
	 */
	private static String rounded(String line) {
		Matcher m = Pattern.compile("\\d+\\.\\d+").matcher(line);
		StringBuffer builder = new StringBuffer();
		while (m.find()) {
			// appendReplacement treats '$' and '\' in its replacement as special, and a formatted
			// number holds neither.
			m.appendReplacement(builder, String.format(Locale.ROOT, "%.4f",
					Double.parseDouble(m.group())));
		}
		// Copies whatever follows the last number.
		m.appendTail(builder);
		return builder.toString();
	}

	@Test
	public void writesEachUsersMostSimilarUsersAndRemovesTemporaryFolder()
			throws Exception {
		File out = new File(dir, "out");
		CalcSim.main(new String[] { "-i", in.getPath(), "-o", out.getPath() });

		// Cosine over u1 = (1, 1, 0), u2 = (1, 0, 0), u3 = (0, 2, 2): u1.u2 = 1 / sqrt 2,
		// u1.u3 = 2 / (sqrt 2 * sqrt 8) = 0.5, and u2, u3 share no item.
		List<String> lines = Files.readAllLines(new File(out, "part-00000")
				.toPath());
		assertEquals(3, lines.size());
		// One line per user, with the most similar users first, so u1 names u2 (0.7071) before u3
		// (0.5000).
		assertEquals("u1\tu2:0.7071;u3:0.5000", rounded(lines.get(0)));
		assertEquals("u2\tu1:0.7071", rounded(lines.get(1)));
		assertEquals("u3\tu1:0.5000", rounded(lines.get(2)));
		// Only the input and output folders are left, so every intermediate folder was removed.
		String[] left = dir.list();
		Arrays.sort(left);
		assertArrayEquals(new String[] { "in", "out" }, left);

		// An existing output folder is refused before any job runs.
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			CalcSim.main(new String[] { "-i", in.getPath(), "-o", out.getPath() });
		} finally {
			System.setOut(stdout);
		}
		// The refusal is only printed, and main returns normally instead of throwing.
		assertEquals("Output directory " + out.getPath() + " already exist, "
				+ "please make sure and try again!\n", printed.toString());
	}

	@Test
	public void failedJobEndsTheRunWithAnErrorAndRemovesTemporaryFolder() {
		// No user has 3 items, so Preprocess keeps none.
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> CalcSim.main(new String[] { "-i", in.getPath(), "-o",
						new File(dir, "out").getPath(), "-uG", "3" }));
		// main wraps the failure in a RuntimeException whose cause carries the failing step's
		// message.
		assertEquals("Preprocess Error!!!", e.getCause().getMessage());
		// Even after a failure, no output or intermediate folder is left behind.
		assertArrayEquals(new String[] { "in" }, dir.list());
	}

	@Test
	public void parseOptionRefusesHelpMissingFoldersAndUnknownChoices() {
		// No arguments, -h, or a missing -i or -o all give false.
		assertFalse(CalcSim.parseOption(new String[0]));
		assertFalse(CalcSim.parseOption(new String[] { "-h" }));
		assertFalse(CalcSim.parseOption(new String[] { "-i", "in" }));
		assertFalse(CalcSim.parseOption(new String[] { "-o", "out" }));
		// An unknown method, input format or filter name is refused, while a method name in mixed
		// case such as "LogLikelihood" is accepted.
		assertFalse(CalcSim.parseOption(new String[] { "-i", "in", "-o", "out",
				"-m", "pearson" }));
		assertFalse(CalcSim.parseOption(new String[] { "-i", "in", "-o", "out",
				"-iS", "csv" }));
		assertFalse(CalcSim.parseOption(new String[] { "-i", "in", "-o", "out",
				"-uFM", "random" }));
		assertFalse(CalcSim.parseOption(new String[] { "-i", "in", "-o", "out",
				"-iFM", "random" }));
		assertTrue(CalcSim.parseOption(new String[] { "-i", "in", "-o", "out",
				"-m", "LogLikelihood", "-iS", "sp", "-uFM", "ascend", "-iFM",
				"descend" }));
	}

	@Test
	public void preprocessRunsOnItsOwnAndReturnsKeptUserCount()
			throws Exception {
		// u2 has one item, below the user bar of 2, so u1 and u3 are kept.
		String[] args = { in.getPath(), "fs", new File(dir, "pre").getPath(),
				"cosine", "2", String.valueOf(Integer.MAX_VALUE), "normal",
				"default", "1", "1" };
		// ToolRunner returns the tool's exit code, which for Preprocess is the number of users
		// kept: 2, matching the two output lines.
		assertEquals(2, ToolRunner.run(new Preprocess(), args));
		assertEquals(2, Files.readAllLines(new File(dir, "pre/part-00000")
				.toPath()).size());
	}

	@Test
	public void similarityRunsOnItsOwnWithGenericOptions() throws Exception {
		// Reverse's output for one item, and Norm's file for cosine.
		File rev = new File(dir, "rev");
		rev.mkdir();
		Files.write(new File(rev, "part-00000").toPath(),
				"i1\tu1:0.5;u2:1\n".getBytes());
		File norm = new File(dir, "norm");
		Files.write(norm.toPath(), "u1\t-1.0\nu2\t-1.0\n".getBytes());
		// ToolRunner takes the -D generic option before the tool sees its arguments, and it sets
		// TextOutputFormat's key-value separator to a comma, as the expected lines show.
		String[] args = { "-D", "mapred.textoutputformat.separator=,",
				rev.getPath(), new File(dir, "sim").getPath(), norm.getPath(),
				"cosine", "30", "1", "0", "1", "default", "1", "1" };
		assertEquals(0, ToolRunner.run(new Similarity(), args));
		// With norms of -1.0, cosine takes the summed dot as it stands: 0.5 × 1 = 0.5, written for
		// both users.
		assertEquals(Arrays.asList("u1,u2:0.5", "u2,u1:0.5"),
				Files.readAllLines(new File(dir, "sim/part-00000").toPath()));
	}
}
