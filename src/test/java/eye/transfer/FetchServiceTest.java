/*
 * Overrides get(String) to return the address it is given, so the test sees how the varargs get
 * builds the query. An & or = inside a value is percent-encoded as %26 and %3D, so it stays one
 * parameter.
 */
package eye.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class FetchServiceTest {

	@Test
	public void valueWithAmpersandAndEqualsStaysOneParameter() {
		FetchService fetch = new FetchService() {
			@Override
			public String get(String path) {
				return path;
			}
		};
		assertEquals("http://host/q?s=a%26b%3Dc&n=x", fetch.get("http://host/q", "s", "a&b=c", "n", "x"));
	}
}
