// Shared constants: the names of the four winds.
public interface FanRules
{

	/**
	 * Four entries, indexed 0..3 in this order.
	 */
	String[] winds = { "东", "南", "西", "北" };
}
