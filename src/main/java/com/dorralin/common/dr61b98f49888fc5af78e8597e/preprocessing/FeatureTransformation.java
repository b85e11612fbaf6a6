/*
 * Turns one row of numeric and string input columns into one derived value, using a single
 * transformer picked by the numeric id in its parameters. readParameters, or the TransformParams
 * constructor, must run before process. Either one builds an IFeatureTransformer whose fields
 * capture the input indexes, the output index and the other settings, and process just forwards
 * each row's arrays to it. Results go into out_d or out_s at the captured output index. The
 * formula and duration transformers resolve their variables through getVarValues, which reads raw
 * inputs or values that earlier data conversions wrote, found through the stringToDouble map.
 */
package com.dorralin.common.dr61b98f49888fc5af78e8597e.preprocessing;

import com.dorralin.common.dr61b98f49888fc5af78e8597e.AbstractDRTask;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.DRDataInputStream;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.PythonCalendar;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.VertexHelper;
import com.dorralin.common.dr61b98f49888fc5af78e8597e.time.TimeUtils;
import com.dorralin.drmatrix.DoubleArray;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.function.Function;
import net.objecthunter.exp4j.operator.Operator;

public class FeatureTransformation extends AbstractDRTask {
	public static final short STRING_TO_NUMERIC = 0;
	public static final short NUMERIC_TO_NUMERIC = 1;
	public static final short STRING_TO_STRING = 2;
	public static final short DOUBLE_TO_STRING = 3;
	public static final short DATE_TO_DOUBLE = 4;
	public static final short DATE_TO_STRING = 5;
	public static final short STRING_TO_INT_TO_STRING = 6;
	public static final short INT_TO_STRING = 7;
	public static final short USER_TRANSFORMATION = 8;
	public static final short TEXT_SIMILARITY = 9;
	public static final short INTERACTION_FEATURE = 10;
	public static final short DATE_DURATION = 11;
	/**
	 * Tokens are runs of two or more letters, digits or underscores, so one-character words such
	 * as "a" never count toward similarity.
	 */
	final Pattern WORD_TOKENIZER_PATTERN = Pattern.compile("[\\p{L}\\p{N}\\_]{2,}");

	/**
	 * One row-level operation: reads from in_d or in_s and writes into out_d or out_s;
	 * spare_conversions is only read when resolving converted variables.
	 */
	private interface IFeatureTransformer extends Serializable {
		void transform(DoubleArray in_d, String[] in_s, DoubleArray out_d, String[] out_s,
					   DoubleArray spare_conversions);
	}

	private IFeatureTransformer transformation;
	/**
	 * Maps the index of a string input column to the index where its numeric conversion was
	 * stored. Only getVarValues reads it, for variables whose name does not start with 'x'. With
	 * the no-argument constructor it is empty, so any such variable fails with "conversion not
	 * found".
	 */
	private Map<Integer, Integer> stringToDouble;

	public FeatureTransformation() {
		this(Collections.emptyMap());
	}

	public FeatureTransformation(Map<Integer, Integer> stringToDouble) {
		this.stringToDouble = stringToDouble;
	}

	//should be used for local scoring purpose
	public FeatureTransformation(TransformParams params) {
		transformation = getFeatureTransformation(params);
	}

	@Override
	public void readParameters(DRDataInputStream dis) throws Exception {
		// The version check must consume its bytes before TransformParams starts reading its
		// fields.
		validatedSerialVersionUID(1, dis);
		TransformParams params = new TransformParams(dis);
		transformation = getFeatureTransformation(params);
	}

	public void process(DoubleArray in_d, String[] in_s, DoubleArray out_d, String[] out_s,
						DoubleArray spare_conversions) {
		// No per-row state lives here; everything the row needs was captured when the transformer
		// was built.
		transformation.transform(in_d, in_s, out_d, out_s, spare_conversions);
	}

	//strings
	public double string_to_numeric(String s, double replacement) {
		// An empty string gives NaN whatever the replacement is, while text that does not parse,
		// such as "abc", gives the replacement; "1e3" parses to 1000.
		if (s.length() == 0) {
			return Double.NaN;
		}

		double res;
		try {
			res = Double.parseDouble(s);
		} catch (Exception e) {
			res = replacement;
		}
		return res;
	}

	public double numeric_to_numeric(double d) {
		return d;
	}

	public String double_to_string(double d) {
		
		if (Double.isNaN(d)) {
			return "";
		}
		// Whole values lose the ".0": 3.0 becomes "3" and 2.5 stays "2.5".
		if (d == Math.floor(d)) {
			return Long.toString((long) d);
		} else {
			return Double.toString(d);
		}
	}

	public String string_to_string(String s) {

		return s;
	}

	//date
	public double date_to_double(String date, char date_type, double replacement, String format) {

		try {
			// Works on a clone so the setTime calls below change only this copy.
			Calendar utc_en_us_cal = (Calendar) PythonCalendar.getInstance(VertexHelper.UTC_TIMEZONE).clone();
			SimpleDateFormat parser = VertexHelper.get_date_parser(utc_en_us_cal, format, date);

			// This should raise an exception if not matching
			Date date_obj = parser.parse(date);
			utc_en_us_cal.setTime(date_obj);

			// As we use PythonCalendar above, we have the similar output with Python
			// We have to add millisecond explicitely
			if (format.contains("s.S")) {
				// Drops a trailing "s.S" (or "s\S") so the date parses again with whole seconds
				// only, for example format "HH:mm:ss.S" becomes "HH:mm:ss". The difference between
				// the two parses is what the fraction added.
				String format_no_milisec = format.replaceAll("s[\\\\.]S$", "s");
				SimpleDateFormat parser_no_millisec = VertexHelper.get_date_parser(utc_en_us_cal, format_no_milisec,
						date);
				Date date_obj_no_millisec = parser_no_millisec.parse(date);
				long milliseconds = date_obj.getTime() - date_obj_no_millisec.getTime();
				// A difference of 1000 or more means the fraction had more than three digits and
				// was read as a raw count, e.g. ".123456" read as 123456 ms. It is replaced by its
				// first three digits, 123 ms.
				if (milliseconds >= 1000) {
					long time = date_obj.getTime();
					time -= milliseconds;
					String first3char = (milliseconds + "").substring(0, 3);
					time += Integer.parseInt(first3char);
					date_obj.setTime(time);
					utc_en_us_cal.setTime(date_obj);
				}
			}

			double v;
			// A date_type not listed below falls out of the switch and, like any parse failure,
			// returns the replacement.
			switch (date_type) {
				case 'Y':
					return utc_en_us_cal.get(Calendar.YEAR);
				case 'm':
					return utc_en_us_cal.get(Calendar.MONTH) + 1;
				case 'd':
					return utc_en_us_cal.get(Calendar.DAY_OF_MONTH);
				case 'H':
					return utc_en_us_cal.get(Calendar.HOUR_OF_DAY);
				case 'j':
					return utc_en_us_cal.get(Calendar.DAY_OF_YEAR);
				case 'U':
					v = utc_en_us_cal.get(Calendar.WEEK_OF_YEAR);
					// Java may give a week number of 52 or more for the last days
					// of the previous year falling in January, while the python
					// dataset_attribute returns 0, so this value is adjusted
					if (v >= 52 && utc_en_us_cal.get(Calendar.MONTH) == 0) {
						return 0;
					} else {
						return v;
					}
				case 'A':
					// Day of week as a 0-indexed value where Monday is 0 and Sunday is 6
					int wd = utc_en_us_cal.get(Calendar.DAY_OF_WEEK);
					// Calendar numbers Sunday as 1 and Monday as 2, so Monday gives (2-2+7)%7 = 0
					// and Sunday gives (1-2+7)%7 = 6.
					return (wd - 2 + 7) % 7;
			}
		} catch (Exception e) {
		}

		// Reached for an unknown date_type or when any parsing step throws.
		return replacement;
	}

	private String date_to_string(String date, char date_type, double replacement, String format) {
		double v = date_to_double(date, date_type, replacement, format);
		// A NaN replacement makes a failed date an empty string; another replacement, e.g. -1, is
		// printed as "-1".
		if (Double.isNaN(v)) {
			return "";
		} else {
			String result = Integer.toString((int) v);
			// Week numbers are two digits: week 5 becomes "05". A negative replacement is not
			// padded.
			if (date_type == 'U' && v < 10 && v >= 0) {
				result = "0" + result;
			}
			return result;
		}
	}

	//int
	public String int_to_string(double d) {

		if (Double.isNaN(d)) {
			return "";
		} else {
			// The cast truncates toward zero: 2.7 gives "2" and -2.7 gives "-2".
			return Long.toString((long) d);
		}
	}

	public String string_to_int_to_string(String s) {

		try {
			// "3.9" gives "3"; text that does not parse, such as "" or "abc", gives an empty
			// string.
			return int_to_string(Double.parseDouble(s));
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * Settings for one transformation. Which fields matter depends on id; for example formula
	 * holds the expression, the separator or the DURATION call.
	 */
	public static class TransformParams implements Serializable {

		private int[] inputIndexes;
		private int out_idx;
		private short id;
		private char type;
		private double replacement;
		private String fmt;
		private String formula;
		private String[] varNames;
		private DataConvertor.Destination[] sources;

		/**
		 * Fields are read in a fixed order (input count, input indexes, output index, id, type,
		 * replacement, fmt, formula, variable names, sources), and the stream must be written in
		 * the same order.
		 */
		TransformParams(DRDataInputStream dis) throws IOException {
			int numOfFeatures = dis.readInt();
			inputIndexes = new int[numOfFeatures];
			for (int i = 0; i < numOfFeatures; i++) {
				inputIndexes[i] = dis.readInt();
			}
			out_idx = dis.readInt();
			id = dis.readShort();
			type = dis.readChar();
			replacement = dis.readDouble();
			fmt = dis.readString();
			formula = dis.readString();
			// A comma-separated list, e.g. "x1,s2" gives two names, matched by position to
			// inputIndexes.
			varNames = dis.readString().split(",");
			// Each name is turned into a DataConvertor.Destination, in the same order as varNames,
			// so sources[i] says where variable i's converted value lives.
			String[] sources = dis.readString().split(",");
			this.sources = new DataConvertor.Destination[sources.length];
			for (int i = 0; i < this.sources.length; i++) {
				this.sources[i] = DataConvertor.Destination.fromString(sources[i]);
			}
		}

		/**
		 * Local-scoring form; it takes every field of the stream form except sources.
		 */
		TransformParams(int[] inputIndexes, int out_idx, short id, char type, double replacement,
						String fmt, String formula, String[] varNames) {
			this.inputIndexes = inputIndexes;
			this.out_idx = out_idx;
			this.id = id;
			this.type = type;
			this.replacement = replacement;
			this.fmt = fmt;
			this.formula = formula;
			this.varNames = varNames;
		}

		public int[] getInputIndexes() {
			return inputIndexes;
		}

		public int getOutIndex() {
			return out_idx;
		}

		public short getId() {
			return id;
		}

		public char getType() {
			return type;
		}

		public double getReplacement() {
			return replacement;
		}

		public String getFmt() {
			return fmt;
		}

		public String getFormula() {
			return formula;
		}

		public String[] getVarNames() {
			return varNames;
		}

		@Override
		public String toString() {
			return "TransformParams [inputIndexes=" + Arrays.toString(inputIndexes) + ", out_idx=" + out_idx
				+ ", id=" + id + ", type=" + type + ", replacement=" + replacement + ", fmt=" + fmt
				+ ", formula=" + formula + ", varNames=" + Arrays.toString(varNames) + ", sources="
				+ Arrays.toString(sources) + "]";
		}
	}

	private IFeatureTransformer getFeatureTransformation(TransformParams params) {

		// Each case captures its settings from params once, so later rows do not read params
		// again. The exceptions are varNames and sources in the formula and duration cases, which
		// are read on every call.
		switch (params.getId()) {
			case STRING_TO_NUMERIC:
				return new IFeatureTransformer() {
					private int[] indxs = params.getInputIndexes();
					private int out_idx = params.getOutIndex();
					private double replacement = params.getReplacement();

					@Override
					public void transform(DoubleArray in_d, String[] in_s, DoubleArray out_d, String[] out_s,
										  DoubleArray spare_conversions) {

						// Only the first input index is used; any further ones are ignored.
						out_d.set(out_idx, string_to_numeric(in_s[indxs[0]], replacement));
					}
				};

			case NUMERIC_TO_NUMERIC:
				return new IFeatureTransformer() {
					private int[] indxs = params.getInputIndexes();
					private int out_idx = params.getOutIndex();

					@Override
					public void transform(DoubleArray in_d, String[] in_s, DoubleArray out_d, String[] out_s,
										  DoubleArray spare_conversions) {
						out_d.set(out_idx, numeric_to_numeric(in_d.get(indxs[0])));
					}
				};

			case DOUBLE_TO_STRING:
				return new IFeatureTransformer() {
					private int[] indxs = params.getInputIndexes();
					private int out_idx = params.getOutIndex();

					@Override
					public void transform(DoubleArray in_d, String[] in_s, DoubleArray out_d, String[] out_s,
										  DoubleArray spare_conversions) {
						out_s[out_idx] = double_to_string(in_d.get(indxs[0]));
					}
				};

			case STRING_TO_STRING:
				return new IFeatureTransformer() {
					private int[] indxs = params.getInputIndexes();
					private int out_idx = params.getOutIndex();

					@Override
					public void transform(DoubleArray in_d, String[] in_s, DoubleArray out_d, String[] out_s,
										  DoubleArray spare_conversions) {
						out_s[out_idx] = string_to_string(in_s[indxs[0]]);
					}
				};

			case DATE_TO_DOUBLE:
				return new IFeatureTransformer() {
					private int[] indxs = params.getInputIndexes();
					private int out_idx = params.getOutIndex();
					private double replacement = params.getReplacement();
					private String fmt = params.getFmt();
					private char type = params.getType();

					@Override
					public void transform(DoubleArray in_d, String[] in_s, DoubleArray out_d, String[] out_s,
										  DoubleArray spare_conversions) {
						// Writes the chosen calendar field, e.g. type 'm' on a January date gives
						// 1.
						out_d.set(out_idx, date_to_double(in_s[indxs[0]], type, replacement, fmt));
					}
				};

			case DATE_TO_STRING:
				return new IFeatureTransformer() {
					private int[] indxs = params.getInputIndexes();
					private int out_idx = params.getOutIndex();
					private double replacement = params.getReplacement();
					private String fmt = params.getFmt();
					private char type = params.getType();

					@Override
					public void transform(DoubleArray in_d, String[] in_s, DoubleArray out_d, String[] out_s,
										  DoubleArray spare_conversions) {
						// Same as DATE_TO_DOUBLE but printed as an integer string, with weeks
						// zero-padded.
						out_s[out_idx] = date_to_string(in_s[indxs[0]], type, replacement, fmt);
					}
				};

			case STRING_TO_INT_TO_STRING:
				return new IFeatureTransformer() {
					private int[] indxs = params.getInputIndexes();
					private int out_idx = params.getOutIndex();

					@Override
					public void transform(DoubleArray in_d, String[] in_s, DoubleArray out_d, String[] out_s,
										  DoubleArray spare_conversions) {
						out_s[out_idx] = string_to_int_to_string(in_s[indxs[0]]);
					}
				};

			case INT_TO_STRING:
				return new IFeatureTransformer() {
					private int[] indxs = params.getInputIndexes();
					private int out_idx = params.getOutIndex();

					@Override
					public void transform(DoubleArray in_d, String[] in_s, DoubleArray out_d, String[] out_s,
										  DoubleArray spare_conversions) {
						out_s[out_idx] = int_to_string(in_d.get(indxs[0]));
					}
				};

			case USER_TRANSFORMATION:
				return new IFeatureTransformer() {
					// An exp4j expression over the variables in varNames, e.g. "where(x1 > 3, x1,
					// 0)".
					private String currentFormula = params.getFormula();
					private int[] indxs = params.getInputIndexes();
					private int out_idx = params.getOutIndex();


					@Override
					public void transform(DoubleArray in_d, String[] in_s, DoubleArray out_d, String[] out_s,
										  DoubleArray spare_conversions) {

						// You can define operations with a priority
						Operator gteq = new Operator(">=", 2, true, Operator.PRECEDENCE_ADDITION - 1) {
							public double apply(double[] values) {
								if (values[0] >= values[1]) {
									return 1d;
								}
								return 0d;
							}
						};
						Operator noteq = new Operator("!=", 2, true, Operator.PRECEDENCE_ADDITION - 1) {
							public double apply(double[] values) {
								if (values[0] != values[1]) {
									return 1d;
								}
								return 0d;
							}
						};
						Operator eq = new Operator("==", 2, true, Operator.PRECEDENCE_ADDITION - 1) {
							public double apply(double[] values) {
								if (values[0] == values[1]) {
									return 1d;
								}
								return 0d;
							}
						};
						Operator gt = new Operator(">", 2, true, Operator.PRECEDENCE_ADDITION - 1) {
							public double apply(double[] values) {
								if (values[0] > values[1]) {
									return 1d;
								}
								return 0d;
							}
						};
						Operator ls = new Operator("<", 2, true, Operator.PRECEDENCE_ADDITION - 1) {
							public double apply(double[] values) {
								if (values[0] < values[1]) {
									return 1d;
								}
								return 0d;
							}
						};
						Operator lseq = new Operator("<=", 2, true, Operator.PRECEDENCE_ADDITION - 1) {
							public double apply(double[] values) {
								if (values[0] <= values[1]) {
									return 1d;
								}
								return 0d;
							}
						};

						// "**" is right-associative, so 2**3**2 is 2**9 = 512.
						Operator pow = new Operator("**", 2, false, Operator.PRECEDENCE_POWER - 1) {
							public double apply(double[] values) {
								return Math.pow(values[0], values[1]);
							}
						};

						// Plain double division: 1/0 gives Infinity and 0/0 gives NaN, and both
						// end up as NaN below.
						Operator division = new Operator("/", 2, true, Operator.PRECEDENCE_DIVISION) {
							public double apply(double[] values) {
								return values[0] / values[1];
							}
						};

						// Variable values are resolved before the build, so a missing or
						// unsupported conversion throws before the formula is parsed.
						String[] varNames = params.getVarNames();
						double[] varValues = getVarValues(indxs, params.sources, in_d, out_d, spare_conversions,
								varNames);

						// Create expression
						Expression expression = new ExpressionBuilder(currentFormula)
								.operator(gteq)
								.operator(gt)
								.operator(eq)
								.operator(noteq)
								.operator(ls)
								.operator(division)
								.operator(lseq)
								.operator(pow)
								.function(new Function("where",3) {
									// where(c, a, b) returns a only when c is exactly 1, which is
									// what the comparison operators produce; any other c, such as
									// 2, returns b.
									@Override
									public double apply(double... doubles) {
										return doubles[0] == 1d ? doubles[1] : doubles[2];
									}
								})
								.variables(varNames)
								.build();
						// Set value for variable
						for (int i = 0; i < indxs.length; i++) {
							expression.setVariable(varNames[i], varValues[i]);
						}

						// Evaluate
						double output = expression.evaluate();

						// Infinite results, e.g. from division by zero, are stored as NaN.
						if (Double.isInfinite(output)) {
							output = Double.NaN;
						}

						out_d.set(out_idx, output);
					}
				};

			case TEXT_SIMILARITY:
				return new IFeatureTransformer() {
					private int[] indxs = params.getInputIndexes();
					private int out_idx = params.getOutIndex();

					@Override
					public void transform(DoubleArray in_d, String[] in_s, DoubleArray out_d, String[] out_s,
										  DoubleArray spare_conversions) {


						// Compares the first two string inputs without regard to case; the result
						// runs from 0 for no shared tokens up to 1 for the same token counts.
						out_d.set(
								out_idx,
								getCosine(
										textToVector(in_s[indxs[0]].toLowerCase()),
										textToVector(in_s[indxs[1]].toLowerCase())
								)
						);
					}

					private Map<String, Integer> textToVector(String text) {
						Matcher m = WORD_TOKENIZER_PATTERN.matcher(text);
						Map<String, Integer> tokens = new HashMap<>();
						while (m.find()) {
							String word = m.group();
							tokens.put(word, tokens.getOrDefault(word, 0) + 1);
						}
						return tokens;
					}

					// Example: "a red red car" vs "red car" gives {red:2, car:1} and {red:1,
					// car:1}; the dot product is 3 and the norms give sqrt(5*2) ≈ 3.162, so the
					// result is about 0.949.
					private double getCosine(Map<String, Integer> first,
											 Map<String, Integer> second) {
						// Calculate cosine similarity using a formula
						// cosine = dot(v1, v2) / sqrt(dot(v1,v1)*dot(v2,v2))
						double numerator = 0;
						for(String key : first.keySet()) {
							numerator += first.get(key) * second.getOrDefault(key, 0);
						}

						// No shared token, which includes an empty or all-punctuation text, gives
						// 0 without computing the norms.
						if (numerator == 0) return 0;

						double denominator  = Math.sqrt(getSquaredSum(first) * getSquaredSum(second));
						if (denominator < 1e-12) return 0;
						return numerator / denominator;
					}

					private double getSquaredSum(Map<String, Integer> map){
						double sum = 0;
						for(Map.Entry<String, Integer> e : map.entrySet()) {
							sum += Math.pow(e.getValue(), 2);
						}
						return sum;
					}

				};

			case INTERACTION_FEATURE:
				return new IFeatureTransformer() {
					// The formula field holds the separator text here.
					private String separator = params.getFormula();
					private int[] indxs = params.getInputIndexes();
					private int out_idx = params.getOutIndex();

					@Override
					public void transform(
							DoubleArray inputNumbers, String[] inputStrings,
							DoubleArray outputNumbers, String[] outputStrings,
							DoubleArray spare_conversions
					) {
						// Example: inputs "red" and "large" with separator "_" give "red_large".
						outputStrings[out_idx] = inputStrings[indxs[0]] + separator + inputStrings[indxs[1]];
					}
				};

			case DATE_DURATION:
				return new IFeatureTransformer() {
					String formula = params.getFormula();
					int[] inputs = params.getInputIndexes();
					int output_indx = params.getOutIndex();

					@Override
					public void transform(
							DoubleArray inputNumbers, String[] inputStrings,
							DoubleArray outputNumbers, String[] outputStrings,
							DoubleArray spare_conversions
					) {
						// strip the leading "DURATION(" and the trailing ")" before splitting the arguments
						String[] args = formula.substring(9 ,formula.length() - 1).split(",");
						// Only the third and fourth arguments are used, as the formats of the two
						// dates; the date values themselves come from the variables.
						String first_date_format = args[2];
						String second_date_format = args[3];

						String[] varNames = params.getVarNames();
						try {
							// The first two resolved variables are the two dates; a raw input
							// index past the end of in_d raises UnsupportedOperationException,
							// which is rethrown below with the full params.
							double[] varValues = getVarValues(inputs, params.sources, inputNumbers, outputNumbers, spare_conversions, varNames);
							double firstDate = varValues[0];
							double secondDate = varValues[1];

							outputNumbers.set(
									output_indx,
									calculateDateDuration(firstDate, secondDate, first_date_format, second_date_format)
							);
						}
						catch (UnsupportedOperationException e) {
							throw new RuntimeException(String.format("Invalid DATE_DURATION transformation with %s. Caused by: %s", params, e.getMessage()));
						}
					}

					private double calculateDateDuration(
							double firstDate, double secondDate, String firstDateFormat, String secondDateFormat
					) {
						// A missing date on either side makes the duration NaN.
						if (Double.isNaN(firstDate) || Double.isNaN(secondDate)) {
							return Double.NaN;
						}
						long firstTimestamp = TimeUtils.toMilliseconds((long) firstDate, firstDateFormat);
						long secondTimestamp = TimeUtils.toMilliseconds((long) secondDate, secondDateFormat);
						long diff = firstTimestamp - secondTimestamp;
						// When both formats contain "m", the result is the difference in seconds,
						// with fraction. Otherwise it is whole days floored, so +1.5 days gives 1
						// and -0.5 days gives -1.
						if (firstDateFormat.contains("m") && secondDateFormat.contains("m")) {
							return diff / 1000.0;
						}
						long dayMillis = 1000 * 60 * 60 * 24;
						return (long) Math.floor((double) diff / dayMillis);
					}
				};

			default:
				throw new UnsupportedOperationException("Transformation with id=[" + params.getId() + "] not found");
		}
	}

	/**
	 * Returns one value per variable name. A name starting with 'x' reads in_d at its input index
	 * directly. A name starting with 's' reads a converted value at the index that stringToDouble
	 * gives for that input, taken from out_d or spare_conversions according to sources[i]. Any
	 * other first letter throws.
	 */
	private double[] getVarValues(int[] indxs, DataConvertor.Destination[] sources, DoubleArray in_d, DoubleArray out_d,
								  DoubleArray spare_conversions, String[] varNames) {
		double[] varValues = new double[varNames.length];
		for (int i = 0; i < varNames.length; i++) {
			if (isConverted(varNames[i])) {
				if (!isFromString(varNames[i])) {
					throw new RuntimeException(
							String.format("The conversion from double to double for var: %s is not supported.",
									varNames[i])
					);
				} else {
					// The lookup key is the variable's input index, not its name.
					Integer out_index = stringToDouble.getOrDefault(indxs[i], null);
					if (out_index == null) {
						throw new RuntimeException(String.format("The conversion for var: %s is not found.",
								varNames[i]));
					}
					// OUT means the conversion wrote into the output row; any other destination
					// reads spare_conversions.
					if (sources[i] == DataConvertor.Destination.OUT) {
						varValues[i] = out_d.get(out_index);
					} else {
						varValues[i] = spare_conversions.get(out_index);
					}
				}
			} else {
				int index = indxs[i];
				// Raw inputs are range-checked, with an UnsupportedOperationException that
				// DATE_DURATION turns into a message naming its params.
				if (index >= in_d.size()) {
					throw new UnsupportedOperationException(
						String.format("Index %d out of bounds for length %d.", index, in_d.size()));
				}
				varValues[i] = in_d.get(index);
			}
		}
		return varValues;
	}

	/**
	 * Any prefix other than 'x' counts as converted, which sends the variable through
	 * stringToDouble.
	 */
	private static boolean isConverted(String variable) {
		return variable.charAt(0) != 'x';
	}

	private static boolean isFromString(String variable) {
		return variable.charAt(0) == 's';
	}
}
