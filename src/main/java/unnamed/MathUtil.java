/*
 * Computes natural logarithms with a truncated series. log maps any positive argument into (0, 1),
 * and naturalLogCore scales that value by powers of two and sums the odd-power series.
 */
package unnamed;

public final class MathUtil {
    // ln(x) via the series 2 * sum(t^k / k), t = (x - 1) / (x + 1), after
    // scaling x into (0.5, 1] by powers of two
    private static double naturalLogCore(double number) {
        if (!(number > 0.0D)) {
            return Double.NaN;
        }
        double sum = 0.0D;
        int scale = 0;
        // Doubling until the value passes 1 and then halving once leaves it in (0.5, 1] after
        // scale halvings: 0.3 doubles twice to 1.2 and halves to 0.6 with scale 1.
        while ((number > 0.0D) && (number <= 1.0D)) {
            number *= 2.0D;
            scale++;
        }
        double numerator = (number /= 2.0D) - 1.0D;
        double denominator = number + 1.0D;
        scale--;
        double base = numerator / denominator;
        double base2 = base;
        double term = base;
        double factor2 = base * base2;
        // Odd powers 1 to 49 give 25 terms; here t is at most 1/3 in size, so the terms shrink
        // quickly.
        for (long k = 1L; k < 50L; k += 2L) {
            sum += term / k;
            term *= factor2;
        }
        sum *= 2.0D;
        for (int i = 0; i < scale; i++) {
            sum += -0.6931471805599453D;
        }
        return sum;
    }

    public static double log(double number) {
        // Zero, negative numbers and NaN all give NaN.
        if (!(number > 0.0D)) {
            return Double.NaN;
        }
        if (number == 1.0D) {
            return 0.0D;
        }
        // Arguments above 1 use ln(x) = -ln(1/x), so the core only sees values below 1.
        if (number > 1.0D) {
            double inverse = 1.0D / number;
            return -naturalLogCore(inverse);
        }
        return naturalLogCore(number);
    }

}
