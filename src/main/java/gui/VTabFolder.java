/*
 * Builds a vertical tab folder: a column of StyledTab buttons on the left and a content area on
 * the right, where a StackLayout shows one control at a time. The tabs and contents lists are kept
 * parallel, so the tab at index i selects the control at index i. addItem, a tab click, removeItem
 * and selectFirstTabByName all update the same state: they clear the old tab's active flag, set
 * activeTab, hide the old top control and show the new one. A tab click also records the tab's
 * name as the current group in Home.
 */
package gui;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import resources.Home;

public class VTabFolder {
	
	private Composite main_container;
	private Composite tabs_container;
	private Composite cont_container;
	/**
	 * Parallel to contents: each add appends to both lists and each remove drops the same index
	 * from both, so their indexes must stay aligned.
	 */
	private ArrayList<StyledTab> tabs;
	private ArrayList<Control> contents;
	/**
	 * The tab drawn as active; it is null before the first add and after the last remove.
	 */
	private StyledTab activeTab = null;
	
	public VTabFolder(Composite parent_comp){
		tabs = new ArrayList<StyledTab>();
		contents = new ArrayList<Control>();
		
		// Two columns: the tab strip first, then the content area, in the order they are created
		// below.
		main_container = new Composite(parent_comp, SWT.TRANSPARENT | SWT.DOUBLE_BUFFERED);
		GridLayout mainLayout = new GridLayout();
		mainLayout.numColumns = 2;
		mainLayout.marginBottom = 0;
		mainLayout.marginTop = 0;
		mainLayout.marginLeft = 2;
		mainLayout.marginRight = 0;
		mainLayout.marginHeight = 0;
		mainLayout.marginWidth = 0;
		mainLayout.verticalSpacing = 0;
		mainLayout.horizontalSpacing = 0;
		main_container.setLayout(mainLayout);
		
		GridData mainData = new GridData();
		mainData.grabExcessHorizontalSpace = true;
		mainData.grabExcessVerticalSpace = true; 
		mainData.horizontalAlignment = GridData.FILL;
		mainData.verticalAlignment = GridData.FILL;
		main_container.setLayoutData(mainData);
		
		tabs_container = new Composite(main_container, SWT.TRANSPARENT | SWT.DOUBLE_BUFFERED);
		GridLayout tabsLayout = new GridLayout();
		tabsLayout.numColumns = 1;
		tabsLayout.marginBottom = 0;
		tabsLayout.marginTop = 0;
		tabsLayout.marginLeft = 0;
		tabsLayout.marginRight = 0;
		tabsLayout.marginHeight = 0;
		tabsLayout.marginWidth = 0;
		tabsLayout.verticalSpacing = 4;
		tabsLayout.horizontalSpacing = 0;
		tabs_container.setLayout(tabsLayout);
		
		GridData tabsData = new GridData();
		tabsData.grabExcessVerticalSpace = true;
		// The strip takes its tabs' natural width, aligned right and pinned to the top, and grabs
		// vertical space so the column spans the folder's full height.
		tabsData.horizontalAlignment = SWT.RIGHT;
		tabsData.verticalAlignment = SWT.TOP;
		tabs_container.setLayoutData(tabsData);
		
		// content area: one control visible at a time
		cont_container = new Composite(main_container, SWT.TRANSPARENT | SWT.DOUBLE_BUFFERED);
		StackLayout contLayout = new StackLayout();
		contLayout.marginWidth = 0;
		cont_container.setLayout(contLayout);
		
		GridData contData = new GridData();
		contData.grabExcessVerticalSpace = true;
		contData.grabExcessHorizontalSpace = true;
		contData.horizontalAlignment = GridData.FILL; 
		contData.verticalAlignment = SWT.TOP;
		// The content column prefers a width of 172 pixels, and horizontal grab lets it grow wider
		// than that.
		contData.widthHint = 172;
		cont_container.setLayoutData(contData);
		
		tabs_container.layout();
		cont_container.layout();
		main_container.layout();
	}
	
	/**
	 * Each added item becomes active at once: the previous tab is cleared, the new control
	 * replaces the stack's top, and the three layouts are redone so the new tab and control get
	 * sizes.
	 */
	public void	addItem(final Control control, final String TabName){
		final StyledTab tab = new StyledTab(tabs_container, 2);
		tab.setFont(NexoVision.getFont(8, SWT.BOLD));
		tab.setText(TabName);
		if (activeTab != null) activeTab.setActive(false); 
		tab.setActive(true);
		tab.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseUp(MouseEvent event) {
			}
			
			@Override
			public void mouseDown(MouseEvent event) {
				// Selection happens on press, not release; the captured tab and control let this
				// listener switch straight to its own item without looking up an index.
				if (activeTab != null) activeTab.setActive(false); 
				tab.setActive(true);
				activeTab = tab;
				// No layout() call follows in this handler, so visibility is switched by hand
				// rather than left to the StackLayout.
				if (((StackLayout) cont_container.getLayout()).topControl != null) ((StackLayout) cont_container.getLayout()).topControl.setVisible(false);
				((StackLayout) cont_container.getLayout()).topControl = control;
				((StackLayout) cont_container.getLayout()).topControl.setVisible(true);
				// The tab's text serves both as the lookup key passed to Home and as the stored
				// group name.
				Home.setCurrentGroup(Home.getGroupByName(TabName));
				Home.setCurrentGroupName(TabName);
			}
			
			@Override
			public void mouseDoubleClick(MouseEvent event) {
			}
		});
		activeTab = tab;
		tabs.add(tab);
		contents.add(control);
		if (((StackLayout) cont_container.getLayout()).topControl != null) ((StackLayout) cont_container.getLayout()).topControl.setVisible(false);
		((StackLayout) cont_container.getLayout()).topControl = control;
		((StackLayout) cont_container.getLayout()).topControl.setVisible(true);	
		tabs_container.layout();
		cont_container.layout();
		main_container.layout();
	}
	
	/**
	 * The control must already be in the folder, or indexOf gives -1 and tabs.get(-1) throws
	 * IndexOutOfBoundsException; the index is read before removal so the matching tab can be found
	 * in the parallel list.
	 */
	public void	removeItem(Control control){
		int index = contents.indexOf(control);
		contents.remove(control);
		StyledTab tab = tabs.get(index);
		// Cleared so the branch below does not try to deactivate a tab that is about to be
		// disposed.
		if (activeTab == tab) activeTab = null;
		tabs.remove(index);
		tab.dispose();
		// After a removal the first remaining item becomes active and is shown. With nothing left,
		// both are cleared.
		if (contents.size() > 0 && tabs.size() > 0){
			if (activeTab != null) activeTab.setActive(false);
			// For example, with tabs A, B and C, removing C while B is active deactivates B, then
			// makes A active and shows its control.
			activeTab = tabs.get(0);
			activeTab.setActive(true);
			if (((StackLayout) cont_container.getLayout()).topControl != null) ((StackLayout) cont_container.getLayout()).topControl.setVisible(false);
			((StackLayout) cont_container.getLayout()).topControl = contents.get(0);
			((StackLayout) cont_container.getLayout()).topControl.setVisible(true);
		}else{
			activeTab = null;
			((StackLayout) cont_container.getLayout()).topControl = null;
		}
	}
	
	public StyledTab getActiveTab(){
		return activeTab;
	}
	
	public Composite getContentContainer(){
		return cont_container;
	}
	
	/**
	 * Matching is by exact, case-sensitive tab text; with no match, the current selection is left
	 * unchanged. Unlike a click, this does not update Home.
	 */
	public void selectFirstTabByName(String name){
		Iterator<StyledTab> iterator = tabs.iterator();
		while (iterator.hasNext()) {
		   StyledTab tab = iterator.next();
		   if (tab.getText().equals(name)){
				if (activeTab != null) activeTab.setActive(false);
				activeTab = tab;
				activeTab.setActive(true);
				if (((StackLayout) cont_container.getLayout()).topControl != null) ((StackLayout) cont_container.getLayout()).topControl.setVisible(false);
				((StackLayout) cont_container.getLayout()).topControl = contents.get(tabs.indexOf(tab));
				((StackLayout) cont_container.getLayout()).topControl.setVisible(true);
		   }
		}
	}

}
