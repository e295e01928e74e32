/*
 * Checks that Sizes.getFrameWidth scales the width of S.frame. It swaps in a fresh 1000 by 800
 * frame and restores the old frame afterwards.
 */
package eye.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SizesTest {

	/** half of a 1000 wide frame is 500 */
	@Test
	void shareOfTheFrameWidth() {
		DockerFrame frame = S.frame;
		S.frame = new DockerFrame();
		try {
			S.frame.setSize(1000, 800);
			assertEquals(500, Sizes.getFrameWidth(0.5));
		} finally {
			S.frame.dispose();
			S.frame = frame;
		}
	}
}
