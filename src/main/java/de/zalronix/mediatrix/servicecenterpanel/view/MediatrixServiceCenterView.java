/*
 * Builds the main service center window: a frame holding one tabbed pane with tabs for the
 * document pool view, the fuzzy matcher view and the process order view. The constructor stores
 * the injected views and immediately calls init, which builds the tabs, sizes the frame and shows
 * it. Commands given to dispatch are forwarded to the pool view and the fuzzy matcher view.
 */
package de.zalronix.mediatrix.servicecenterpanel.view;

import de.zalronix.contex.servicecenter.interfaces.IDesignerPoolView;
import de.zalronix.contex.servicecenter.interfaces.IFuzzyMatcherView;
import de.zalronix.contex.servicecenter.interfaces.IServiceCenterController;
import de.zalronix.contex.servicecenter.interfaces.IServiceCenterView;
import de.zalronix.layout.api.ui.ContexFrame;
import de.zalronix.scheduler.ui.processorder.ProcessOrderView;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Observable;

import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class MediatrixServiceCenterView extends ContexFrame implements IServiceCenterView {

	private static final long serialVersionUID = 1L;

	private IServiceCenterController controller;

	private JTabbedPane tabbedPane;

	private IDesignerPoolView designerPoolView;

	private IFuzzyMatcherView fuzzyMatcherView;

	private final ProcessOrderView processOrderView;

	public MediatrixServiceCenterView(final IServiceCenterController controller, final IDesignerPoolView designerPoolView,
			final IFuzzyMatcherView fuzzyMatcherView, final ProcessOrderView processorderview) {
		this.controller = controller;
		this.designerPoolView = designerPoolView;
		this.fuzzyMatcherView = fuzzyMatcherView;
		this.processOrderView = processorderview;
		// init must come after the fields are set, because it adds the stored views as tabs.
		init();
	}

	public void init() {
		// The tabbed pane is created here, so it exists only once init has run. Calling init again
		// would add a second pane with a fresh set of tabs.
		tabbedPane = new JTabbedPane();
		add(tabbedPane);
		setTitle("ConTex-Service-Center");
		// The views are typed by interface, so each must also be a Component, or the cast throws a
		// ClassCastException.
		addComponent("Document Pool", (Component) designerPoolView);
		addComponent("Fuzzy Matcher", (Component) fuzzyMatcherView);
		// The process order tab uses the Component returned by getView rather than the view object
		// itself.
		addComponent("Process-Orders",processOrderView.getView());

		setSize(new Dimension(1000, 800));
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// The frame becomes visible while the constructor is still running.
		setVisible(true);
	}

	/**
	 * Starts the service center from the bean context in ctx/sc.xml.
	 *
	 * @param args
	 */
	public static void main(final String[] args) {
		// Loads the bean context. The window appears when the serviceCenterView bean is created,
		// since its constructor calls init.
		ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("ctx/sc.xml");
		IServiceCenterView view = (IServiceCenterView) ctx.getBean("serviceCenterView");

	}

	@Override
	public void update(final Observable o, final Object arg) {
	}

	@Override
	public void addComponent(final String title, final Component component) {
		tabbedPane.addTab(title, component);
		// Focus is turned off on the pane after every tab is added.
		tabbedPane.setFocusable(false);
	}

	@Override
	public void removeComponent(final String title) {
	}

	@Override
	public void removeComponent(Component component) {
		tabbedPane.remove(component);
	}

	public IServiceCenterController getController() {
		return controller;
	}

	public void setController(IServiceCenterController controller) {
		this.controller = controller;
	}

	public void removeComponent(int index) {
		// An index outside the current tab range throws IndexOutOfBoundsException.
		tabbedPane.remove(index);
	}

	/**
	 * The command goes to the designer pool view first and then to the fuzzy matcher view. The
	 * process order view does not receive it.
	 */
	public void dispatch(String command) {
		designerPoolView.dispatch(command);
		fuzzyMatcherView.dispatch(command);
	}

	public IDesignerPoolView getDesignerPoolView() {
		return designerPoolView;
	}

	/**
	 * Replacing the view here does not change the tab that init already added, but later dispatch
	 * calls go to the new view.
	 */
	public void setDesignerPoolView(IDesignerPoolView designerPoolView) {
		this.designerPoolView = designerPoolView;
	}

	/**
	 * Returns the fuzzy matcher view, as given to the constructor or to the setter below.
	 */
	public IFuzzyMatcherView getFuzzyMatcherController() {
		return fuzzyMatcherView;
	}

	public void setFuzzyMatcherController(IFuzzyMatcherView fuzzyMatcherView) {
		this.fuzzyMatcherView = fuzzyMatcherView;
	}

}
