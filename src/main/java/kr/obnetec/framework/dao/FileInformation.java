/*
 * Describes a file or directory path for transfer, built either from caller-supplied strings or by
 * reading a java.io.File. The string constructors chain down to the five-argument one, which
 * defaults parent to an empty string and length and last-modified time to 0. None of them sets
 * dir, so it stays false.
 */
package kr.obnetec.framework.dao;

import java.io.File;

import kr.obnetec.common.BaseDto;

public class FileInformation extends BaseDto {
  private static final long serialVersionUID = 1L;

  public String path;

  public String parent;

  public String name;

  public boolean dir;

  public long length;

  public long last;

  public FileInformation(String path, String name) {
    this("", path, name);
  }

  public FileInformation(String parent, String path, String name) {
    this(parent, path, name, 0, 0);
  }

  public FileInformation(String parent, String path,
                         String name, long length, long last) {
    this.parent = parent;
    this.path = path;
    this.name = name;
    this.length = length;
    this.last = last;
  }

  public FileInformation(File file) {
    this.dir = file.isDirectory();
    // A File with no parent, such as a bare relative name or a root, gets an empty parent string
    // instead of null.
    this.parent = file.getParentFile() == null ? "" : file.getParentFile().getAbsolutePath();
    this.path = file.getAbsolutePath();
    this.name = file.getName();
    // For a missing path, length and lastModified both give 0 and isDirectory gives false.
    this.length = file.length();
    this.last = file.lastModified();
  }

}
