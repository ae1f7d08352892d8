/*
 * Runs interactive console prompts over the public static streams out, err and in. Each typed
 * reader (string, boolean, number, date, time, date-time, directory, file) loops around the
 * private readInput. readInput prints the prompt with its format, exit and default hints, reads
 * one line, throws ExitException on the exit code, and puts the default in place of a blank line.
 * The caller then validates the value: a blank value returns null when nullable, and otherwise a
 * message from Messages is printed and the prompt repeats. Because the streams are public static
 * fields, assigning new ones redirects every method here.
 */
package kr.obnetec.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 콘솔용 유틸리티입니다.
 *
 */
public class ConsoleUtility
{
	/**
	 * PrintStream
	 */
	static public PrintStream out = System.out;

	/**
	 * Error PrintStream
	 */
	static public PrintStream err = System.err;

	/**
	 * InputStream Reader
	 */
	static public BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

	/**
	 * The input is trimmed and lower-cased before it is compared with this code, so " X " also
	 * ends input.
	 */
	private static final String EXIT_CODE = "x";
	/**
	 * Goes in front of every validation message so that messages stand apart from the prompt line.
	 */
	private static final String MESSAGE_PREFIX = " ==>";

	/**
	 * @param msg
	 */
	static public void print(String msg)
	{
		out.print(msg);
	}

	/**
	 * @param msg
	 */
	static public void println(String msg)
	{
		out.println(msg);
	}

	static public void println()
	{
		out.println();
	}

	/**
	 * @param msg
	 */
	static public void printError(String msg)
	{
		err.print(msg);
	}

	/**
	 * @param msg
	 */
	static public void printErrorln(String msg)
	{
		err.println(msg);
	}

	static public void printErrorln()
	{
		err.println();
	}

	/**
	 * @return String
	 * @throws IOException
	 */
	static public String readLine() throws IOException
	{
		return in.readLine();
	}

	/**
	 * @param promptMessage
	 * @param defaultValue
	 * @param nullable
	 * @return String
	 * @throws IOException
	 * @throws ExitException
	 */
	static public String readInputString(String promptMessage, String defaultValue, boolean nullable) throws IOException, ExitException
	{
		// A null format makes readInput leave out the format hint bracket.
		return readInputString(promptMessage, null, defaultValue, nullable);
	}

	/**
	 * @param promptMessage
	 * @param format
	 * @param defaultValue
	 * @param nullable
	 * @return String
	 * @throws IOException
	 * @throws ExitException
	 */
	static public String readInputString(String promptMessage, String format, String defaultValue, boolean nullable) throws IOException, ExitException
	{
		// Loops until it has a non-blank value or a null for a nullable prompt; ExitException from
		// readInput leaves the loop.
		while(true)
		{
			String data = readInput(promptMessage, format, defaultValue);

			// The default has already replaced a blank line, so this is blank only when both the
			// input and the default are blank.
			if(!EnUtility.isBlank(data))
			{
				return data;
			}

			if(nullable)
			{
				return null;
			}

			println(MESSAGE_PREFIX + Messages.getString(
				"console.prompt.dataIsNull"
			));
		}
	}

	/**
	 * @param promptMessage
	 * @param defaultValue
	 * @param nullable
	 * @return Boolean
	 * @throws IOException
	 * @throws ExitException
	 */
	static public Boolean readInputBoolean(String promptMessage, Boolean defaultValue, boolean nullable) throws IOException, ExitException
	{
		while(true)
		{
			// A Boolean default is shown and substituted as "Y" or "N", so a blank reply with
			// default TRUE becomes "Y" and returns TRUE below.
			String data = readInput(
				promptMessage
				, Messages.getString("console.prompt.format.boolean")
				, defaultValue == null ? null : (defaultValue.booleanValue() ? "Y" : "N")
			);

			if(EnUtility.isBlank(data))
			{
				if(nullable)
				{
					return null;
				}

				println(MESSAGE_PREFIX + Messages.getString(
					"console.prompt.dataIsNull"
				));
			}
			else if(data.trim().toUpperCase().equals("Y"))
			{
				// Matches y or Y with surrounding spaces; other text such as "yes" falls through
				// to the format error and a new prompt.
				return Boolean.TRUE;
			}
			else if(data.trim().toUpperCase().equals("N"))
			{
				return Boolean.FALSE;
			}
			else
			{
				println(MESSAGE_PREFIX + Messages.getString(
					"console.prompt.formatError"
					, data
				));
			}
		}
	}

	/**
	 * @param promptMessage
	 * @param defaultValue
	 * @param nullable
	 * @return Number
	 * @throws IOException
	 * @throws ExitException
	 */
	static public Number readInputNumber(String promptMessage, Number defaultValue, boolean nullable) throws IOException, ExitException
	{
		while(true)
		{
			// The default is shown through toString and parsed back, so an Integer 5 default
			// returns BigDecimal 5; a non-null result is always a BigDecimal.
			String data = readInput(
				promptMessage
				, Messages.getString("console.prompt.format.number")
				, defaultValue == null ? null : defaultValue.toString()
			);

			if(EnUtility.isBlank(data))
			{
				if(nullable)
				{
					return null;
				}

				println(MESSAGE_PREFIX + Messages.getString(
					"console.prompt.dataIsNull"
				));
			}
			else
			{
				try
				{
					// The text is not trimmed, so " 5" or "1,000" throws here and re-prompts,
					// while "1.5e3" parses to 1500.
					return new BigDecimal(data);
				}
				catch(Exception ex)
				{
					println(MESSAGE_PREFIX + Messages.getString(
						"console.prompt.formatError"
						, data
					));
				}
			}
		}
	}

	/**
	 * @param promptMessage
	 * @param defaultValue
	 * @param nullable
	 * @return Date
	 * @throws IOException
	 * @throws ExitException
	 */
	static public Date readInputDate(String promptMessage, Date defaultValue, boolean nullable) throws IOException, ExitException
	{
		while(true)
		{
			// The default is formatted with the same pattern the parse uses, so a substituted
			// default always parses back.
			String data = readInput(
				promptMessage
				, Messages.getString("console.prompt.format.date")
				, defaultValue == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(defaultValue)
			);

			if(EnUtility.isBlank(data))
			{
				if(nullable)
				{
					return null;
				}

				println(MESSAGE_PREFIX + Messages.getString(
					"console.prompt.dataIsNull"
				));
			}
			else
			{
				try
				{
					// SimpleDateFormat is lenient by default, so out-of-range month or day values
					// roll over instead of failing, and text after a matching prefix is ignored.
					return new SimpleDateFormat("yyyy-MM-dd").parse(data);
				}
				catch(Exception ex)
				{
					println(MESSAGE_PREFIX + Messages.getString(
						"console.prompt.formatError"
						, data
					));
				}
			}
		}
	}

	/**
	 * @param promptMessage
	 * @param defaultValue
	 * @param nullable
	 * @return Date
	 * @throws IOException
	 * @throws ExitException
	 */
	static public Date readInputTime(String promptMessage, Date defaultValue, boolean nullable) throws IOException, ExitException
	{
		while(true)
		{
			String data = readInput(
				promptMessage
				, Messages.getString("console.prompt.format.time")
				, defaultValue == null ? null : new SimpleDateFormat("HH:mm:ss").format(defaultValue)
			);

			if(EnUtility.isBlank(data))
			{
				if(nullable)
				{
					return null;
				}

				println(MESSAGE_PREFIX + Messages.getString(
					"console.prompt.dataIsNull"
				));
			}
			else
			{
				try
				{
					// Only a time of day is parsed, so the returned Date falls on the epoch day in
					// the default time zone.
					return new SimpleDateFormat("HH:mm:ss").parse(data);
				}
				catch(Exception ex)
				{
					println(MESSAGE_PREFIX + Messages.getString(
						"console.prompt.formatError"
						, data
					));
				}
			}
		}
	}

	/**
	 * @param promptMessage
	 * @param defaultValue
	 * @param nullable
	 * @return Date
	 * @throws IOException
	 * @throws ExitException
	 */
	static public Date readInputDateTime(String promptMessage, Date defaultValue, boolean nullable) throws IOException, ExitException
	{
		while(true)
		{
			String data = readInput(
				promptMessage
				, Messages.getString("console.prompt.format.datetime")
				, defaultValue == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(defaultValue)
			);

			if(EnUtility.isBlank(data))
			{
				if(nullable)
				{
					return null;
				}

				println(MESSAGE_PREFIX + Messages.getString(
					"console.prompt.dataIsNull"
				));
			}
			else
			{
				try
				{
					return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(data);
				}
				catch(Exception ex)
				{
					println(MESSAGE_PREFIX + Messages.getString(
						"console.prompt.formatError"
						, data
					));
				}
			}
		}
	}

	/**
	 * @param promptMessage
	 * @param defaultValue
	 * @param nullable
	 * @param mkdirs
	 * @return File
	 * @throws IOException
	 * @throws ExitException
	 */
	static public File readInputDateDir(String promptMessage, File defaultValue, boolean nullable, boolean mkdirs) throws IOException, ExitException
	{
		while(true)
		{
			// An existing non-directory is rejected. A missing path is created only when mkdirs is
			// set; otherwise it is returned even though it does not exist.
			String text = readInput(
				promptMessage
				, Messages.getString("console.prompt.format.dir")
				, defaultValue == null ? null : defaultValue.toString()
			);

			if(EnUtility.isBlank(text))
			{
				if(nullable)
				{
					return null;
				}

				println(MESSAGE_PREFIX + Messages.getString(
					"console.prompt.dataIsNull"
				));
			}
			else
			{
				File targetDir = new File(text);

				if(targetDir.exists())
				{
					if(targetDir.isFile())
					{
						println(MESSAGE_PREFIX + Messages.getString(
							"console.prompt.format.dir.isNotDir"
							, targetDir.getAbsolutePath()
						));
						// Re-prompts instead of returning a path that is a file.
						continue;
					}
				}
				else
				{
					if(mkdirs)
					{
						if(!targetDir.mkdirs())
						{
							println(MESSAGE_PREFIX + Messages.getString(
								"console.prompt.format.dir.makeError"
								, targetDir.getAbsolutePath()
							));
							continue;
						}
					}
				}

				// Reached for an existing directory, a directory just created, or a missing path
				// when mkdirs is false.
				return targetDir;
			}
		}
	}

	/**
	 * @param promptMessage
	 * @param defaultValue
	 * @param nullable
	 * @param exist
	 * @return File
	 * @throws IOException
	 * @throws ExitException
	 */
	static public File readInputDateFile(String promptMessage, File defaultValue, boolean nullable, boolean exist) throws IOException, ExitException
	{
		while(true)
		{
			// With exist set, the path must name an existing non-directory. Without it, an
			// existing file is offered for deletion before the path is returned.
			String text = readInput(
				promptMessage
				, Messages.getString("console.prompt.format.file")
				, defaultValue == null ? null : defaultValue.toString()
			);

			if(EnUtility.isBlank(text))
			{
				if(nullable)
				{
					return null;
				}

				println(MESSAGE_PREFIX + Messages.getString(
					"console.prompt.dataIsNull"
				));
			}
			else
			{
				File targetFile = new File(text);

				if(exist)
				{
					if(!targetFile.exists())
					{
						println(MESSAGE_PREFIX + Messages.getString(
							"console.prompt.format.file.notFound"
							, targetFile.getAbsolutePath()
						));
						continue;
					}

					if(targetFile.isDirectory())
					{
						println(MESSAGE_PREFIX + Messages.getString(
							"console.prompt.format.file.isNotFile"
							, targetFile.getAbsolutePath()
						));
						continue;
					}
				}
				else
				{
					if(targetFile.exists())
					{
						print(MESSAGE_PREFIX + Messages.getString(
							"console.prompt.format.file.exist"
							, targetFile.getAbsolutePath()
						) + " ");

						// The nested prompt defaults to TRUE and is not nullable, so a blank reply
						// deletes the file and the result is never null; typing the exit code here
						// also ends this method with ExitException.
						Boolean deleteYN = readInputBoolean(
							Messages.getString("console.prompt.format.file.deleteConfirm")
							, Boolean.TRUE
							, false
						);

						// Answering N keeps the existing file, and the path is still returned
						// below.
						if(deleteYN)
						{
							if(!targetFile.delete())
							{
								println(MESSAGE_PREFIX + Messages.getString(
									"console.prompt.format.file.deleteFail"
									, targetFile.getAbsolutePath()
								));
								continue;
							}
						}
					}
				}

				return targetFile;
			}
		}
	}

	/**
	 * @param promptMessage
	 * @param format
	 * @param defaultValue
	 * @return String
	 * @throws IOException
	 * @throws ExitException
	 */
	static private String readInput(String promptMessage, String format, String defaultValue) throws IOException, ExitException
	{
		// The message, the bracketed hints and "> " all print on one line before the read.
		print(promptMessage);

		if(format != null)
		{
			print("[" + Messages.getString("console.prompt.format", format) + "]");
		}

		print("[" + Messages.getString("console.prompt.exit") + "]");

		if(defaultValue != null)
		{
			print("[" + Messages.getString("console.prompt.default", defaultValue) + "]");
		}

		print("> ");

		String data = readLine();

		// End of the input stream with no default ends input the same way as the exit code.
		if(data == null && defaultValue == null)
		{
			throw new ExitException();
		}

		// The exit code is checked before the default is substituted, so a default of "x" does not
		// end input on a blank line.
		if(!EnUtility.isBlank(data) && EXIT_CODE.equals(data.trim().toLowerCase()))
		{
			throw new ExitException();
		}

		if(EnUtility.isBlank(data))
		{
			// A blank line takes the default, which may be null.
			data = defaultValue;
		}

		return data;
	}
}
