/*
 * Tests the Explorer's rename, delete, group copy, group move and group rename through NavService,
 * and checks that the control tree shows each result. Set-up reuses HoldingPageStandinTest's
 * log-in and waits for NavService to be ready, and teardown reuses its log-out. The tree is
 * refilled in the background, so each step polls with await, which walks the tree by names through
 * find and retries when a walk throws mid-refill. Both tests share one logged-in session and the
 * server's data.
 */
package eye.page.stock;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eye.page.stock.LoadTreeVodel.LoadNode;
import eye.transfer.EyeType;
import eye.vodel.common.screen.controltree.ControlNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** the Explorer's operations through NavService against the stand-in, logged in as demo; the tree follows each */
class ExplorerOpsStandinTest {
	/**
	 * The label of the pickFilter type, which names the top-level group of screens in the tree.
	 */
	static final String SCREENS = EyeType.pickFilter.label();

	@BeforeAll
	static void logIn() throws IOException {
		HoldingPageStandinTest.logIn();
		NavService.get().ready();
	}

	@AfterAll
	static void logOut() {
		HoldingPageStandinTest.logOut();
	}

	/** the node at the end of the path of names, or null */
	private static ControlNode find(String... path) {
		ControlNode node = (ControlNode) NavService.get().ensureHome().source.getRoot();
		for (String name : path) {
			ControlNode found = null;
			// If several children share a name, the last one wins, because the loop keeps
			// overwriting found.
			for (int i = 0; i < node.getChildCount(); i++)
				if (name.equals(((ControlNode) node.getChildAt(i)).getName()))
					found = (ControlNode) node.getChildAt(i);
			if (found == null)
				return null;
			node = found;
		}
		return node;
	}

	/** waits until the tree (refilled in the background) passes the test at the path */
	private static ControlNode await(Predicate<ControlNode> test, String... path) throws InterruptedException {
		// Up to 100 tries, 100 ms apart (about 10 s), with the sleep coming after each failed try.
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			try {
				ControlNode node = find(path);
				if (test.test(node))
					return node;
			} catch (RuntimeException e) {
				// the tree was being refilled
			}
		throw new AssertionError(String.join(":", path) + " did not follow");
	}

	private static ArrayList<EyeRef> refs(ControlNode group) {
		ArrayList<EyeRef> refs = new ArrayList<>();
		// Walks the group depth first, so records nested in subgroups are collected too, and only
		// LoadNodes become refs.
		for (Object n : Collections.list(group.depthFirstEnumeration()))
			if (n instanceof LoadNode)
				refs.add(((LoadNode) n).createRef());
		return refs;
	}

	@Test
	void recordRenamedAndDeleted() throws InterruptedException {
		NavService.get().rename((LoadNode) find(SCREENS, "Value", "Low P/E"), "Cheap");
		LoadNode cheap = (LoadNode) await(n -> n != null, SCREENS, "Value", "Cheap");
		NavService.get().deleteNode(cheap);
		await(n -> n == null, SCREENS, "Value", "Cheap");
		// populate refetches the tree, so the null check shows the delete reached the server and
		// not just the local tree.
		NavService.get().populate();
		assertTrue(find(SCREENS, "Value", "Cheap") == null, "deleted on the server too");
	}

	@Test
	void groupCopiedMovedAndRenamed() throws InterruptedException {
		NavService.get().groupCopy(refs(find(SCREENS, "Momentum")));
		LoadNode copy = (LoadNode) await(n -> n != null, SCREENS, "Momentum copy", "New Highs");
		// The copy must get its own id rather than share the original's.
		assertNotEquals(((LoadNode) find(SCREENS, "Momentum", "New Highs")).id, copy.id);
		NavService.get().groupMove("Archive", refs(find(SCREENS, "Momentum copy")));
		await(n -> n != null, SCREENS, "Archive", "Momentum copy", "New Highs");
		NavService.get().groupRename("Archive", "Old", refs(find(SCREENS, "Archive")));
		await(n -> n != null, SCREENS, "Old", "Momentum copy", "New Highs");
		// After the rename no Archive group is left, and the original Momentum group survives the
		// copy and the move.
		assertTrue(find(SCREENS, "Archive") == null && find(SCREENS, "Momentum", "New Highs") != null);
	}
}
