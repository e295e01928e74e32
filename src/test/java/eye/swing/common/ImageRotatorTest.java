package eye.swing.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ImageRotatorTest {

	/** an image that fails to load takes its description with it, so the next image keeps its own */
	@Test
	void removedUrlDropsItsDescription() {
		ImageRotator rotator = new ImageRotator() {
		};
		// The three lists are index-aligned: entry i of each belongs to the same image.
		rotator.urls = new ArrayList<>(List.of("a.png", "b.png"));
		rotator.titles = new ArrayList<>(List.of("A", "B"));
		rotator.descriptions = new ArrayList<>(List.of("about A", "about B"));
		rotator.removeUrl("a.png");
		// Removing "a.png" must drop "about A", leaving "about B" at index 0 beside "b.png".
		assertEquals(List.of("about B"), rotator.descriptions);
	}
}
