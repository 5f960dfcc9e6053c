package unnamed;

/** Text clean-up for list rows. */
public final class TextUtil {

	/** Null becomes "", tabs and line breaks become spaces, and trailing blanks go. */
	public static String normalize(String text) {
		if (text == null)
			return "";
		// trim also drops leading characters up to and including the space.
		return text.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ').trim();
	}
}
