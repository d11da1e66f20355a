/*
 * Provides the control strip of the main window: a scrolling log on the left, a scale-to-fit
 * checkbox with horizontal and vertical scale sliders, a pair of search-mode radio buttons, and
 * spinners for run parameters. The panel listens to its own checkbox and sliders, and stateChanged
 * pushes the scale-to-fit flag and both slider fractions to the parent frame. showStatus appends
 * log lines through the Swing event queue, so callers on other threads can use it. Spinner values
 * are read and written through the getters and setters, backed by small custom models that step by
 * 1 or by 0.1.
 */
package at.syvefen.NgMPPS.UI;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpinnerModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This components provides buttons and sliders for User-Interaction of Control-Structures of the GUI.
 *
 */
public class FJSTTControl extends JPanel implements ChangeListener {
	private static final long serialVersionUID = 6816247784314604372L;
	
	/**
	 * Each slider yields its scale as value divided by maximum; see getScaleHorizont.
	 */
	JSlider mHorizontalScaleSlider;
	JSlider mVerticalScaleSlider;
	JCheckBox mScaleToFit;
	/**
	 * Receives every scale change; also supplies the default iteration count at construction.
	 */
	FJSSTTFrame mParentWindow;
	JTextArea mLogtxt;
	JSpinner mIterationsSpinner;
	JSpinner mUpperBoundarySpinner;
	JSpinner mAlphaSpinner;
	JSpinner mStepsToHalvingA;
	JSpinner mTimeSlotsSpinner;
	JRadioButton selectSimple;
	JRadioButton selectSurrogate;
	
	/**
	 * Builds the small 9-point serif label used for every caption in this panel, with x alignment
	 * 1.0.
	 */
	public JLabel createLabel(String txt){
		JLabel l = new JLabel(txt);
		l.setFont(new Font(Font.SERIF, Font.PLAIN, 9));
		l.setAlignmentX(1);
		return l;
	}
	
	/**
	 * 
	 * @param parentWindow	a FJSSTTFrame to deliver information to change the drawing-style
	 */
	public FJSTTControl(FJSSTTFrame parentWindow){		
		mParentWindow = parentWindow;
		setLayout(new GridBagLayout());
		
		// Grid plan: column 0 holds the log spanning ten rows, column 1 the captions, column 2 the
		// controls, with rows 0 to 3 for options, the two sliders and the parameters.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0; gbc.gridy = 0; gbc.gridheight = 10; gbc.gridwidth = 1;
		gbc.weighty = 1.5; gbc.weightx = 1.;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		
		mLogtxt = new JTextArea(10, 60);
		mLogtxt.setText(" ");
		mLogtxt.setLineWrap(false);
		
		JScrollPane scrollTxtPane = new JScrollPane(mLogtxt, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		// getHeight() is still 0 while the constructor runs, so this height is only provisional;
		// doLayout replaces the preferred size on every layout pass.
		scrollTxtPane.setPreferredSize(new Dimension(300, getHeight()));
		scrollTxtPane.setMinimumSize(new Dimension(300, 10));
		add(scrollTxtPane, gbc);
		
		// Reset to one row so the captions and controls do not inherit the log's ten-row span.
		gbc.gridheight = 1;
		gbc.gridx = 1; gbc.gridy = 0; gbc.weighty = 1.; 
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.EAST;
		
		JPanel subpanel = new JPanel();
		subpanel.setLayout(new GridLayout(1, 3));
		subpanel.add(createLabel("Scale to Fit"));
		mScaleToFit = new JCheckBox("", true);
		mScaleToFit.addChangeListener(this);
		subpanel.add(mScaleToFit);
		
		// ButtonGroup keeps only the first selected button added, so with Surrogate Search added
		// first it stays selected and Simple Search is cleared.
		ButtonGroup bg = new ButtonGroup();
		selectSimple = new JRadioButton("Simple Search", true);
		selectSurrogate = new JRadioButton("Surrogate Search", true);
		bg.add(selectSurrogate);
		bg.add(selectSimple);
		
		subpanel.add(selectSimple);
		subpanel.add(selectSurrogate);
		
		gbc.gridy = 1;
		add(createLabel("Scale Horizontal"), gbc);
		gbc.gridy = 2;
		add(createLabel("Scale Vertical"), gbc);
		gbc.gridy = 3;
		add(createLabel("Parameters"), gbc);
		
		gbc.gridx = 2; gbc.gridy = 0; gbc.weightx = 2.;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		add(subpanel, gbc);
		gbc.gridy = 1; gbc.fill = GridBagConstraints.HORIZONTAL;
		mHorizontalScaleSlider = new JSlider();
		mHorizontalScaleSlider.addChangeListener(this);
		add(mHorizontalScaleSlider, gbc);
		gbc.gridy = 2;
		mVerticalScaleSlider = new JSlider();
		mVerticalScaleSlider.addChangeListener(this);
		add(mVerticalScaleSlider, gbc);
		// Sliders start disabled because the checkbox starts selected; stateChanged keeps this
		// pairing.
		mVerticalScaleSlider.setEnabled(!mScaleToFit.isSelected());
		mHorizontalScaleSlider.setEnabled(!mScaleToFit.isSelected());
		gbc.gridy = 3;gbc.weightx = 1.;
		gbc.fill = GridBagConstraints.BOTH;
		JPanel spinnerpanel = new JPanel();
		spinnerpanel.setLayout(new GridLayout(1, 4));
		add(spinnerpanel, gbc);
		
		// Iterations start from the parent's default; the other spinners start at 270, 2.0, 20 and
		// 200.
		mIterationsSpinner = new JSpinner(getIntegerSpinnerModel(parentWindow.getDefaultNrIterations()));
		mUpperBoundarySpinner = new JSpinner(getIntegerSpinnerModel(270));
		mAlphaSpinner = new JSpinner(getDoubleSpinnerModel(2d));
		mStepsToHalvingA = new JSpinner(getIntegerSpinnerModel(20));
		mTimeSlotsSpinner = new JSpinner(getIntegerSpinnerModel(200));
		
		spinnerpanel.add(createLabel("iterations"));
		spinnerpanel.add(mIterationsSpinner);
		spinnerpanel.add(createLabel("upper bound."));
		spinnerpanel.add(mUpperBoundarySpinner);
		spinnerpanel.add(createLabel("alpha start"));
		spinnerpanel.add(mAlphaSpinner);
		spinnerpanel.add(createLabel("steps to halv. a."));
		spinnerpanel.add(mStepsToHalvingA);
		spinnerpanel.add(createLabel("timeslots"));
		spinnerpanel.add(mTimeSlotsSpinner);
		

	}
	
	/**
	 * Forces the log's scroll pane to a third of the panel width before the grid layout runs, so
	 * the log keeps that share as the panel is resized. The text area itself keeps the size of its
	 * lines, so the scroll pane can scroll to the latest one.
	 */
	public void doLayout(){
		// For example, a panel 900 pixels wide gives the log's scroll pane a preferred width of
		// 300.
		Dimension newSize =new Dimension(getWidth()/3, getHeight());
		SwingUtilities.getAncestorOfClass(JScrollPane.class, mLogtxt).setPreferredSize(newSize);
		super.doLayout();
	}
	
	/**
	 * Checkbox change events also fire on hover and press, and slider events fire during a drag,
	 * so the parent may receive the same scale values many times in a row.
	 */
	public void stateChanged(ChangeEvent e) {
		if(e.getSource() == mScaleToFit){
			mParentWindow.setScaletofit(mScaleToFit.isSelected());
			mParentWindow.setScaleFactors(getScaleHorizont(), getScaleVertical());
			mVerticalScaleSlider.setEnabled(!mScaleToFit.isSelected());
			mHorizontalScaleSlider.setEnabled(!mScaleToFit.isSelected());
		} else if (e.getSource() == mHorizontalScaleSlider || e.getSource() == mVerticalScaleSlider){
			
			mParentWindow.setScaleFactors(getScaleHorizont(), getScaleVertical());
		}
		
	}
	
/**
 * invokeLater keeps appends on the event thread in call order; each message is preceded by a CRLF,
 * so it starts on its own line after the initial blank text.
 */
public void showStatus(final String status) {
		
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				mLogtxt.append("\r\n" + status);
			}
		});
		
	}

public double getScaleHorizont(){
	// With the default slider range of 0 to 100 and value 50, this gives 0.5.
	return (double) (mHorizontalScaleSlider.getValue()) / (double) mHorizontalScaleSlider.getMaximum();
}

public double getScaleVertical(){
	return (double) (mVerticalScaleSlider.getValue()) / (double) mVerticalScaleSlider.getMaximum();
}

/**
 * The casts hold because the integer models store only Integer values and the alpha model only
 * Double.
 */
public Integer getNrIterations(){
	return (Integer) mIterationsSpinner.getValue();
}

public Integer getUpperBoundaryValue(){
	return (Integer) mUpperBoundarySpinner.getValue();
}



public Double getAlphaValue(){
	return (Double) mAlphaSpinner.getValue();
}

public Integer getStepsToHalvingA(){
	return (Integer) mStepsToHalvingA.getValue();
}

public Integer getTimeSlots(){
	return (Integer) mTimeSlotsSpinner.getModel().getValue();
}

public void setNrIterations(Integer val){
	// The model notifies its listeners, which include the spinner's own editor, only when the
	// value actually differs; invalidate then marks the spinner for relayout.
	mIterationsSpinner.getModel().setValue(val);
	mIterationsSpinner.invalidate();
}

public void setUpperBoundaryValue(Integer val){
	mUpperBoundarySpinner.getModel().setValue(val);
	mUpperBoundarySpinner.invalidate();
}


public void setAlphaValue(Double val){
	mAlphaSpinner.getModel().setValue(val);
	mAlphaSpinner.invalidate();
}

public void setStepsToHalvingA(Integer val){
	mStepsToHalvingA.getModel().setValue(val);
	mStepsToHalvingA.invalidate();
}

public void setTimeSlots(Integer val){
	mTimeSlotsSpinner.getModel().setValue(val);
	mTimeSlotsSpinner.invalidate();
}

/**
 * Builds a minimal integer model holding the current value and its listeners. Events carry the
 * model as their source. The next value is the current value plus 1. The previous value is the
 * current value minus 1 while it is positive, otherwise 0; for example, from 0 both the previous
 * value and the reset give 0. A non-Integer passed to setValue fails with a ClassCastException.
 */
protected SpinnerModel getIntegerSpinnerModel(final int initialValue){
	return new SpinnerModel(){
		
		Integer mCurrentValue = new Integer(initialValue);
		ArrayList<ChangeListener> mListeners = new ArrayList<ChangeListener>();

		public void setValue(Object value) {
			Integer oldValue = mCurrentValue;
			mCurrentValue = (Integer) value;
			if(!oldValue.equals(mCurrentValue)){
				for(ChangeListener l : mListeners){
					l.stateChanged(new ChangeEvent(this));
				}
			}
		}
		
		public void removeChangeListener(ChangeListener l) {
			mListeners.remove(l);
		}
		public Object getValue() {
			return mCurrentValue;
		}
		public Object getPreviousValue() {
			if(mCurrentValue > 0)
			return new Integer(mCurrentValue-1);
			return new Integer(0);
		}
		public Object getNextValue() {
			return new Integer(mCurrentValue+1);
		}
		public void addChangeListener(ChangeListener l) {
			mListeners.add(l);
		}
	};
}

/**
 * Same structure as the integer model but steps by 0.1, so 2.0 moves to 2.1 or 1.9; a value of 0
 * or below steps down to 0.
 */
protected SpinnerModel getDoubleSpinnerModel(final double initialValue){
	return new SpinnerModel(){
		
		Double mCurrentValue = new Double(initialValue);
		ArrayList<ChangeListener> mListeners = new ArrayList<ChangeListener>();

		public void setValue(Object value) {
			Double oldValue = mCurrentValue;
			mCurrentValue = (Double) value;
			if(!oldValue.equals(mCurrentValue)){
				for(ChangeListener l : mListeners){
					l.stateChanged(new ChangeEvent(this));
				}
			}
		}
		
		public void removeChangeListener(ChangeListener l) {
			mListeners.remove(l);
		}
		public Object getValue() {
			return mCurrentValue;
		}
		public Object getPreviousValue() {
			if(mCurrentValue > 0)
			return new Double(mCurrentValue-0.1);
			return new Double(0);
		}
		public Object getNextValue() {
			return new Double(mCurrentValue+0.1);
		}
		public void addChangeListener(ChangeListener l) {
			mListeners.add(l);
		}
	};
}

}
