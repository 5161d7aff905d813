package metro.shared.core.ui;

import com.gallatec.transittracker.ui.Route;

import java.math.BigInteger;

/**
 * A Metro route: its code (getNumber) and its name (getName). Numeric codes sort first, by value,
 * then the others by text.
 */
public class MetroRoute extends Route {

    public MetroRoute(String code, String name) {
        super(code, name);
    }

    @Override
    public int compareTo(Route route) {
        String a = getNumber(), b = route.getNumber();
        // BigInteger rather than int, so codes of any length compare by value without overflow: 9
        // < 10 < 100 < A. "007" and "7" compare as equal.
        boolean numericA = a.matches("\\d+"), numericB = b.matches("\\d+");
        if (numericA && numericB) {
            return new BigInteger(a).compareTo(new BigInteger(b));
        }
        if (numericA != numericB) {
            return numericA ? -1 : 1;
        }
        return a.compareToIgnoreCase(b);
    }
}
