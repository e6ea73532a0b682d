package com.subx.columnstore.api.query.aggregation;

/** Stand-in for the maker's column store XAggregation (com.subx.columnstore.api.query.aggregation): a summary of an expression over the rows of a group. */

import com.subx.columnstore.api.query.XExpression;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public abstract class XAggregation extends XExpression {
	public static final Factory cFactory = new Factory();

	public abstract Object aggregate(List<Integer> rows);

	@Override
	public Object evaluate(int row) {
		return aggregate(List.of(row));
	}

	private static XAggregation of(Function<List<Integer>, Object> function) {
		return new XAggregation() {
			@Override
			public Object aggregate(List<Integer> rows) {
				return function.apply(rows);
			}
		};
	}

	private static List<Object> values(XExpression e, List<Integer> rows) {
		List<Object> values = new ArrayList<>(rows.size());
		for (int row : rows) {
			Object value = e.evaluate(row);
			if (value != null)
				values.add(value);
		}
		return values;
	}

	private static double[] numbers(XExpression e, List<Integer> rows) {
		return values(e, rows).stream().mapToDouble(v -> ((Number) v).doubleValue()).toArray();
	}

	/** Pairs (y, x) of the rows where both are present: [0] holds the y values, [1] the x values. */
	private static double[][] pairs(XExpression y, XExpression x, List<Integer> rows) {
		List<double[]> pairs = new ArrayList<>();
		for (int row : rows) {
			Object a = y.evaluate(row);
			Object b = x.evaluate(row);
			if (a != null && b != null)
				pairs.add(new double[] { ((Number) a).doubleValue(), ((Number) b).doubleValue() });
		}
		double[][] result = new double[2][pairs.size()];
		for (int i = 0; i < pairs.size(); i++) {
			result[0][i] = pairs.get(i)[0];
			result[1][i] = pairs.get(i)[1];
		}
		return result;
	}

	private static double sum(double[] v) {
		double s = 0;
		for (double d : v)
			s += d;
		return s;
	}

	/** Sum of the products of the deviations from the means. */
	private static double sxy(double[] a, double[] b) {
		double ma = sum(a) / a.length, mb = sum(b) / b.length, s = 0;
		for (int i = 0; i < a.length; i++)
			s += (a[i] - ma) * (b[i] - mb);
		return s;
	}

	private static Object variance(double[] v, int correction) {
		return v.length - correction > 0 ? sxy(v, v) / (v.length - correction) : null;
	}

	private static Object deviation(double[] v, int correction) {
		Object variance = variance(v, correction);
		return variance == null ? null : Math.sqrt((Double) variance);
	}

	private static Object covariance(double[][] p, int correction) {
		return p[0].length - correction > 0 ? sxy(p[0], p[1]) / (p[0].length - correction) : null;
	}

	private static Object slope(double[][] p) {
		double sxx = sxy(p[1], p[1]);
		return p[0].length > 0 && sxx != 0 ? sxy(p[0], p[1]) / sxx : null;
	}

	private static Object mean(double[] v) {
		return v.length > 0 ? sum(v) / v.length : null;
	}

	private static Object extreme(XExpression e, List<Integer> rows, int sign) {
		Object best = null;
		for (Object value : values(e, rows)) {
			if (best == null || sign * compare(value, best) > 0)
				best = value;
		}
		return best;
	}

	public static class Factory {
		public XAggregation getCount(XExpression e) {
			return of(rows -> values(e, rows).size());
		}

		public XAggregation getCount(XExpression y, XExpression x) {
			return of(rows -> pairs(y, x, rows)[0].length);
		}

		public XAggregation getSum(XExpression e) {
			return of(rows -> {
				List<Object> values = values(e, rows);
				if (values.isEmpty())
					return null;
				if (values.stream().allMatch(Integer.class::isInstance))
					return values.stream().mapToInt(v -> (Integer) v).sum();
				return values.stream().mapToDouble(v -> ((Number) v).doubleValue()).sum();
			});
		}

		public XAggregation getAverage(XExpression e) {
			return of(rows -> mean(numbers(e, rows)));
		}

		public XAggregation getMin(XExpression e) {
			return of(rows -> extreme(e, rows, -1));
		}

		public XAggregation getMax(XExpression e) {
			return of(rows -> extreme(e, rows, 1));
		}

		public XAggregation getFirst(XExpression e) {
			return of(rows -> {
				List<Object> values = values(e, rows);
				return values.isEmpty() ? null : values.get(0);
			});
		}

		public XAggregation getLast(XExpression e) {
			return of(rows -> {
				List<Object> values = values(e, rows);
				return values.isEmpty() ? null : values.get(values.size() - 1);
			});
		}

		public XAggregation getVariance(XExpression e) {
			return of(rows -> variance(numbers(e, rows), 1));
		}

		public XAggregation getVarianceP(XExpression e) {
			return of(rows -> variance(numbers(e, rows), 0));
		}

		public XAggregation getStandardDeviation(XExpression e) {
			return of(rows -> deviation(numbers(e, rows), 1));
		}

		public XAggregation getStandardDeviationP(XExpression e) {
			return of(rows -> deviation(numbers(e, rows), 0));
		}

		public XAggregation getWeightedAverage(XExpression value, XExpression weight) {
			return of(rows -> {
				double[][] p = pairs(value, weight, rows);
				double weights = sum(p[1]), s = 0;
				for (int i = 0; i < p[0].length; i++)
					s += p[0][i] * p[1][i];
				return weights != 0 ? s / weights : null;
			});
		}

		public XAggregation getCovariance(XExpression y, XExpression x) {
			return of(rows -> covariance(pairs(y, x, rows), 1));
		}

		public XAggregation getCovarianceP(XExpression y, XExpression x) {
			return of(rows -> covariance(pairs(y, x, rows), 0));
		}

		public XAggregation getCorrelation(XExpression y, XExpression x) {
			return of(rows -> {
				double[][] p = pairs(y, x, rows);
				double d = Math.sqrt(sxy(p[0], p[0]) * sxy(p[1], p[1]));
				return p[0].length > 0 && d != 0 ? sxy(p[0], p[1]) / d : null;
			});
		}

		public XAggregation getSumProducts(XExpression y, XExpression x) {
			return of(rows -> {
				double[][] p = pairs(y, x, rows);
				return p[0].length > 0 ? sxy(p[0], p[1]) : null;
			});
		}

		public XAggregation getSumSquaresDependent(XExpression y, XExpression x) {
			return of(rows -> {
				double[][] p = pairs(y, x, rows);
				return p[0].length > 0 ? sxy(p[0], p[0]) : null;
			});
		}

		public XAggregation getSumSquaresIndependent(XExpression y, XExpression x) {
			return of(rows -> {
				double[][] p = pairs(y, x, rows);
				return p[1].length > 0 ? sxy(p[1], p[1]) : null;
			});
		}

		public XAggregation getAverageDependent(XExpression y, XExpression x) {
			return of(rows -> mean(pairs(y, x, rows)[0]));
		}

		public XAggregation getAverageIndependent(XExpression y, XExpression x) {
			return of(rows -> mean(pairs(y, x, rows)[1]));
		}

		public XAggregation getSlope(XExpression y, XExpression x) {
			return of(rows -> slope(pairs(y, x, rows)));
		}

		public XAggregation getIntercept(XExpression y, XExpression x) {
			return of(rows -> {
				double[][] p = pairs(y, x, rows);
				Object slope = slope(p);
				return slope == null ? null : sum(p[0]) / p[0].length - (Double) slope * sum(p[1]) / p[1].length;
			});
		}
	}
}
