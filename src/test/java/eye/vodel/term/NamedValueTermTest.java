package eye.vodel.term;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eye.util.ObjectUtil;
import eye.vodel.page.PageVodel;

import org.junit.jupiter.api.Test;

/** A named value term is referred to by its name but shows (and is edited from) its value after "name =". */
class NamedValueTermTest {

	@Test
	void namedTermShowsItsValue() {
		RootTermVodel root = new PageVodel().add(new StrategyVodel()).add(new RootTermVodel());
		ValueTermVodel term = root.add(new ValueTermVodel(100.0));
		term.setName("limit");
		// Named and not local: its handle is the name, and it shows as "limit = " plus the value
		// formatted by ObjectUtil.format.
		term.setLocal(false);
		assertEquals("limit", term.getHandle());
		assertEquals("limit = " + ObjectUtil.format(100.0), term.toPrettyString());
	}
}
