/*
 * Base for the map's alternate slave views: holds the view and its ticker vodel, builds a bordered
 * content panel with a toolbar header over a grid-bag wrapper, and re-renders on vodel refreshes.
 * Each refresh queues a LazyAction that marks needsUpdate and starts an update only when the dock
 * is showing. onSwitch moves the view's shared content into this slave's wrapper, and subclasses
 * supply update.
 */
package eye.swing.treemap;

import eye.swing.EyeButton;
import eye.swing.LazyAction;
import eye.swing.common.DataSlave;
import eye.swing.widget.EyeBorderPanel;
import eye.swing.widget.EyePanel;
import eye.swing.widget.MigPanel;
import eye.util.swing.ImageUtil;
import eye.vodel.common.TickerMapVodel;
import eye.vodel.event.VodelRefreshEvent;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.JLabel;

import net.miginfocom.layout.CC;

@SuppressWarnings("serial")
public abstract class PickMapSlave extends DataSlave {		

	public final TickerMapView<?> view;
	protected TickerMapVodel vodel;
	protected EyePanel sharedWrapper;

	protected MigPanel header;

	PickMapSlave(TickerMapView view, String label, String baseIconLabel) {
		super(view.getSource(), label, baseIconLabel);

		this.view = view;
		vodel = view.getVodel();
		assert view != null;
		assert vodel != null;
		// registered before the master's first table, which builds the slave if its dock shows
		addUpdator();
	}

	public boolean isMasterLive() {
		return vodel.isLive();
	}

	protected void addDebug() {
		EyeButton get = new EyeButton("debug") {
			public void actionPerformed(ActionEvent e) {
				PickMapSlave.this.update();
			}
		};
		header.add(get, new CC().dockEast());
	}

	protected void init() {
		content = new EyeBorderPanel();

		sharedWrapper = new EyePanel(new GridBagLayout());

		header = TickerMapView.createDefaultToolbar(sharedWrapper);

		// The debug button is added only if DEBUG is true when init runs.
		if (isDebug()) {
			addDebug();
		}

		content.north(header);

		add(content);
	}

	protected boolean isDebug() {
		return DEBUG;
	}



	@Override
	protected void noResults() {
		JLabel noResultslabel = new JLabel(ImageUtil.getIcon("lib/images/noResults.png"));
		noResultslabel.setText("you need 2 different data points");


		content.center(noResultslabel);
	}

	@Override
	protected void onSwitch() {
		// A Swing component has one parent, so adding the shared content here removes it from
		// whichever slave's wrapper held it before.
		sharedWrapper.add(view.sharedContent);
	}

	@Override
	protected abstract void update();

	private void addUpdator() {
		// A killed vodel gets no refresh handler, so this slave then never updates on refresh.
		if (vodel.killed) {
			return;
		}
		assert vodel != null : this + 
				" should have been initialized before add updator is called.";
		assert view != null;
		assert view.treeMap != null;
		assert view.treeMap.getModel() != null;

		view.vodel.addVodelRefreshHandler(new VodelRefreshEvent.VodelRefreshHandler() {
			@Override
			public void onRefresh(VodelRefreshEvent event) {
				new LazyAction() {
					@Override
					public void run() {

						needsUpdate = true;

						if (dock.isShowing()) {
							startUpdate();
						}
					}
				};
			}
		});
	}
}
