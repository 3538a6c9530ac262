// Stand-in for androidcharts' stick entity, which the app reaches by its obfuscated name
// cn.limc.androidcharts.a.b (the library is not served in that form): one stick of a StickChart,
// reaching from a low value to a high value, with the label shown under it.
package cn.limc.androidcharts.a;

public class b {
	private final double high;
	private final double low;
	private final String label;

	public b(double high, double low, String label) {
		this.high = high;
		this.low = low;
		this.label = label;
	}

	/** The high value (the stick's top). */
	public double a() {
		return high;
	}

	/** The low value (the stick's foot). */
	public double b() {
		return low;
	}

	/** The label shown under the stick. */
	public String c() {
		return label;
	}
}
