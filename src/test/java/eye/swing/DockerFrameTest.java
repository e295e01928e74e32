package eye.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

class DockerFrameTest {

	/** a page larger than the screen both ways is maximized both ways; one only taller, only vertically */
	@Test
	void maximizedInTheDirectionsThePageOverflows() {
		// These sizes are static and shared, so they are saved here and restored in finally.
		int width = Sizes.PAGE_WIDTH, height = Sizes.PAGE_HEIGHT;
		int[] state = new int[1];
		// 100 000 px is taller than any screen, so height always overflows.
		Sizes.PAGE_HEIGHT = 100_000;
		try {
			// A width of 100 000 overflows too and gives MAXIMIZED_BOTH. A width of 10 fits and
			// gives MAXIMIZED_VERT.
			for (int w : new int[] { 100_000, 10 }) {
				Sizes.PAGE_WIDTH = w;
				DockerFrame frame = new DockerFrame() {
					@Override
					public void setExtendedState(int s) {
						state[0] = s;
					}
				};
				frame.showFrame();
				frame.dispose();
				assertEquals(w > 10 ? JFrame.MAXIMIZED_BOTH : JFrame.MAXIMIZED_VERT, state[0]);
			}
		} finally {
			Sizes.PAGE_WIDTH = width;
			Sizes.PAGE_HEIGHT = height;
		}
	}
}
