/**
 * Marks the org.apache.hadoop package with HadoopVersionAnnotation, recording Hadoop's build
 * details for that package.
 */
@HadoopVersionAnnotation(version = "1.0.1", revision = "1244142", user = "hortonfo", date = "Tue Feb 14 22:07:19 UTC 2012", url = "https://svn.apache.org/repos/asf/hadoop/common/branches/branch-1.0", srcChecksum = "a83f68553fb7e4aef47fe859b9045edc")
package org.apache.hadoop;
