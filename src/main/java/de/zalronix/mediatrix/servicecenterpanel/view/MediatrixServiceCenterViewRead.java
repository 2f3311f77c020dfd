/*
 * Builds a plain JFrame variant of the service center window with only the document pool and fuzzy
 * matcher tabs, and logs messages as it is created and initialized. The constructor stores the
 * views and calls init, which adds the tabs, sizes the frame and shows it. Its dispatch method has
 * an empty body, so the command sent from windowClosed has no effect. The monitoring container
 * view is only held for its getter and setter.
 */
package de.zalronix.mediatrix.servicecenterpanel.view;

import de.zalronix.contex.servicecenter.interfaces.IDesignerPoolView;
import de.zalronix.contex.servicecenter.interfaces.IFuzzyMatcherView;
import de.zalronix.contex.servicecenter.interfaces.IMonitoringContainerView;
import de.zalronix.contex.servicecenter.interfaces.IServiceCenterController;
import de.zalronix.contex.servicecenter.interfaces.IServiceCenterView;
import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.WindowEvent;
import java.util.Observable;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

public class MediatrixServiceCenterViewRead extends JFrame implements IServiceCenterView {

	private static final long serialVersionUID = 1L;

	private IServiceCenterController controller;

	private JTabbedPane tabbedPane;

	private IDesignerPoolView designerPoolView;

	/**
	 * No constructor argument fills this field, so it stays null until
	 * setMonitoringContainerController is called.
	 */
	private IMonitoringContainerView monitoringContainerView;

	private IFuzzyMatcherView fuzzyMatcherView;

	public MediatrixServiceCenterViewRead(final IServiceCenterController controller, final IDesignerPoolView designerPoolView,
			final IFuzzyMatcherView fuzzyMatcherView) throws HeadlessException {
		super();
		this.controller = controller;
		this.designerPoolView = designerPoolView;
		this.fuzzyMatcherView = fuzzyMatcherView;
		Log.message("Begin bean creation for User without authorization!");
		// init uses the views stored just above, so it must run after them.
		init();
	}

	public void init() {
		Log.message("Bean initialization");
		tabbedPane = new JTabbedPane();
		add(tabbedPane);
		setTitle("ConTex-Service-Center ");
		// Each pool view and matcher view must be a Component for these casts to succeed.
		addComponent("Document Pool", (Component) designerPoolView);
		addComponent("Fuzzy Matcher", (Component) fuzzyMatcherView);
		setSize(new Dimension(1000, 800));
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// Showing the frame here makes it visible before the constructor returns.
		setVisible(true);
	}

	public void update(Observable o, Object arg) {
	}

	public void addComponent(String title, Component component) {
		tabbedPane.addTab(title, component);
		tabbedPane.setFocusable(false);
	}

	public void windowActivated(WindowEvent e) {
	}

	/**
	 * Sends mainFrameClosed to dispatch, which has an empty body in this class.
	 */
	public void windowClosed(WindowEvent e) {
		dispatch("mainFrameClosed");
	}

	public void windowClosing(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

	/**
	 * Tabs are not removed by title; the pane is left unchanged.
	 */
	public void removeComponent(String title) {
	}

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

	public void dispatch(String command) {
	}

	public IFuzzyMatcherView getFuzzyMatcherView() {
		return fuzzyMatcherView;
	}

	public void setFuzzyMatcherView(IFuzzyMatcherView fuzzyMatcherView) {
		this.fuzzyMatcherView = fuzzyMatcherView;
	}

	public IDesignerPoolView getDesignerPoolView() {
		return designerPoolView;
	}

	public void setDesignerPoolView(IDesignerPoolView designerPoolView) {
		this.designerPoolView = designerPoolView;
	}

	public IMonitoringContainerView getMonitoringContainerView() {
		return monitoringContainerView;
	}

	/**
	 * Pairs with getMonitoringContainerView, although the setter's name differs from the getter's.
	 */
	public void setMonitoringContainerController(IMonitoringContainerView monitoringContainerview) {
		this.monitoringContainerView = monitoringContainerview;
	}

}
