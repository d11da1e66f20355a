/*
 * Provides the single Swing main window, which holds an FJSTTControl panel and a menu to pick a
 * properties file, run the case, or quit. Loading a file parses the problem and passes it to
 * init(FJSSTTproblem). That method stores the problem, tells the menu items a model is available,
 * and copies the search settings from the problem's configuration into the controls. runCase
 * copies those properties, overwrites them with the controls' current values, and calls
 * ActorHelper.solve on a new thread. Every status text goes both to the control panel and to the
 * console visualiser.
 */
package at.syvefen.NgMPPS.UI;

import at.ngmpps.fjsstt.factory.ProblemParser;
import at.ngmpps.fjsstt.model.problem.FJSSTTproblem;
import at.syvefen.NgMPPS.ActorHelper;
import at.syvefen.NgMPPS.DualProblem.SimpleSubgradientSearch;
import at.syvefen.NgMPPS.DualProblem.SubgradientSearch;
import at.syvefen.NgMPPS.NgMPPSmain;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicInternalFrameUI;

public class FJSSTTFrame extends JFrame implements  ActionListener {
	
	private static final long serialVersionUID = 405255956957844261L;

	/**
	 * This value sets the preferred size and the initial location, which is half of it, at
	 * (150,150).
	 */
	static int defaultWindowSize = 300;
	
	/**
	 * The constructor sets this field, and getInstance creates the frame only on the first call.
	 */
	static FJSSTTFrame instance = null;
	
	FJSTTControl mController = null;

	ConsoleProblemVisualiser mConsoleVisualiser = new ConsoleProblemVisualiser();
	
	FJSSTTproblem mSelectedProblem = null;
	
	/**
	 * These are the configuration of the current problem. runCase clones them as the base for the
	 * run's settings.
	 */
	Properties mPropertiesAsLoaded = null;
	
	double mScalehorizontal=1.0;
	
	double mScalevertical=1.0;
	
	boolean mScaletofit=true;
	
	int minHeight=0;
	
	/**
	 * This value is returned by getDefaultNrIterations.
	 */
	int mDefaultIterations = 350;

	
	private FJSSTTFrame() {
		JFrame.setDefaultLookAndFeelDecorated(false);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		setPreferredSize(new Dimension(defaultWindowSize, defaultWindowSize));
		setLocation(defaultWindowSize/2, defaultWindowSize/2);
		
		// The menu bar is built before the controller exists. At that point no problem is selected
		// yet, so "Run Case" starts disabled.
		setJMenuBar(createMenuBar());
		
		mController = new FJSTTControl(this);
		add(mController);

		invalidate();
	
		// This call overrides the preferred size and sets the actual initial size to 300 by 150.
		setSize(300, 150);

		instance = this;
	}
	
	public static FJSSTTFrame getInstance()
	{
		if(instance==null)
		{
			new FJSSTTFrame();
		}
		return instance;
	}
	
	public FJSSTTproblem init(File propertiesFile)	{		
		ProblemParser parse = new ProblemParser();
		// Transport times are parsed only when the configuration parsed. If parseTransportTimes
		// returns null, p keeps the result of the configuration parse. After an IOException, p is
		// still passed on to init.
		FJSSTTproblem p = parse.parseConfigProblem(propertiesFile);
		// transport times are read as ConsoleProblemVisualiser.init(File) reads them
		try {
			if (p != null && parse.parseTransportTimes() != null)
				p = parse.getProblem();
		} catch (IOException e) {
			showStatus(e.getClass().getCanonicalName() + ": " + e.getLocalizedMessage());
		}
		init(p);
		return p;
	}
	
	public FJSSTTFrame init(FJSSTTproblem problem) {
		// The re-initialisation runs only when the problem differs by reference from the stored
		// one, or when none is stored. Passing the same object again changes nothing. A null
		// problem clears the selection and still notifies the menu.
		if( mSelectedProblem == null 
				|| mSelectedProblem != problem ) {
			mSelectedProblem = problem;
			if(mSelectedProblem != null) {
				showStatus("reInit J: "+mSelectedProblem.getJobs()+", M:"+mSelectedProblem.getMachines());
			}
			for(int i=0; i<getRootPane().getJMenuBar().getMenu(0).getMenuComponentCount(); i++)
			{
				// The overridden firePropertyChange of "Run Case" reacts to this event by enabling
				// itself only when a problem is selected. The frame-level event is fired once for
				// each menu component.
				getRootPane().getJMenuBar().getMenu(0).getMenuComponent(i).firePropertyChange("modelavailable", 'x', 'x');
				firePropertyChange("modelavailable", false, true);
			}
			// if the given problem is not NULL and not equal to the already known
			if(mSelectedProblem != null) {
				mPropertiesAsLoaded =mSelectedProblem.getConfigurations();
				// The problem's own slot count is set first. The property below overrides it when
				// present.
				mController.setTimeSlots(mSelectedProblem.getTimeSlots());
				
				if(	mPropertiesAsLoaded != null ) {
					if(mPropertiesAsLoaded.containsKey("SubgradientSearch.NrTimeSlots"))	{
						mController.setTimeSlots(
								ProblemParser.getPropertyInt(
										mPropertiesAsLoaded,"SubgradientSearch.NrTimeSlots"));
					}
					
	    			// A search type containing "simplesubgradientsearch", ignoring case, selects
	    			// the simple search. Any other value, or a missing key, selects the surrogate
	    			// search.
	    			if(mPropertiesAsLoaded.containsKey(SubgradientSearch.SEARCH_TYPE_KEY)	
							&& ProblemParser.getPropertyString(	mPropertiesAsLoaded, 
																SubgradientSearch.SEARCH_TYPE_KEY)
	                                                            .toLowerCase().contains("simplesubgradientsearch")){
						mController.selectSimple.setSelected(true);
	    			} else {
						mController.selectSurrogate.setSelected(true);
	    			}
					
	    			if(mPropertiesAsLoaded.containsKey(SimpleSubgradientSearch.ALPHA_KEY))	{
						mController.setAlphaValue( 
								ProblemParser.getPropertyDouble(
										mPropertiesAsLoaded,SimpleSubgradientSearch.ALPHA_KEY));
	    			}
					
	    			if(mPropertiesAsLoaded.containsKey(SimpleSubgradientSearch.ITERATIONS_UNTIL_HALVING_ALPHA_KEY))	{
						mController.setStepsToHalvingA(
								ProblemParser.getPropertyInt(
										mPropertiesAsLoaded,SimpleSubgradientSearch.ITERATIONS_UNTIL_HALVING_ALPHA_KEY));
	    			}

	    			if(mPropertiesAsLoaded.containsKey(SimpleSubgradientSearch.UPPER_BOUNDARY_KEY))	{
						// The value is read as a double and truncated to an int. For example, 12.9
						// becomes 12.
						mController.setUpperBoundaryValue( (int)
								ProblemParser.getPropertyDouble(
										mPropertiesAsLoaded,SimpleSubgradientSearch.UPPER_BOUNDARY_KEY));
	    			}
	    			
	    			mController.repaint();
				}
			}
		}
		return this;
	}
	
	public FJSSTTproblem init(String propertiesFile)	{
		return init(new File(propertiesFile));
	}
	
	
	protected JMenuBar createMenuBar() {
        JMenuBar menuBar = new JMenuBar();

        JMenu menu = new JMenu("Scheduling Cases");
        menu.setMnemonic(KeyEvent.VK_D);
        menuBar.add(menu);

        JMenuItem menuItem0 = new JMenuItem("Select new FJSTT - Properties");
        menuItem0.setMnemonic(KeyEvent.VK_N);
        menuItem0.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N,
                ActionEvent.CTRL_MASK));
        // The action commands "new", "run" and "quit" are dispatched by actionPerformed.
        menuItem0.setActionCommand("new");
        menuItem0.addActionListener(this);
        menu.add(menuItem0);
        
        JMenuItem menuItem = new JMenuItem( "Run Case" )
        		{
					private static final long serialVersionUID = 2108117223970817355L;

					/* (non-Javadoc)
					 * @see javax.swing.JComponent#firePropertyChange(java.lang.String, char, char)
					 */
					@Override
					public void firePropertyChange(String name, char oldValue,
							char newValue) {
						super.firePropertyChange(name, oldValue, newValue);
						if( name.equals("modelavailable")){
							if(mSelectedProblem == null)
							{
								this.setEnabled(false);
							}
							else
							{
								this.setEnabled(true);
							}
						}
					}
        	
        };
        menuItem.setMnemonic(KeyEvent.VK_R);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R,
                ActionEvent.CTRL_MASK));
        menuItem.setActionCommand("run");
        if(mSelectedProblem == null)	{
        	menuItem.setEnabled(false);
        }
        menuItem.addActionListener(this);
        menu.add(menuItem);

        menuItem = new JMenuItem( "Quit" ); 
        menuItem.setMnemonic(KeyEvent.VK_Q);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q,
        		ActionEvent.CTRL_MASK));
        menuItem.setActionCommand("quit");
        menuItem.addActionListener(this);
        menu.add(menuItem);
        return menuBar;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if ("new".equals(e.getActionCommand())) {
			createCaseSelectDialoge();
		} else if ("quit".equals(e.getActionCommand())) {
			quit();
		} else if ("run".equals(e.getActionCommand())) {
      runCase();
		}
	}

	/**
	 * The chooser starts in the working directory the first time and in the last chosen folder
	 * after that. Its filter accepts names ending in ".properties". When a file is approved, the
	 * window title becomes the file name and the file is loaded through init(File).
	 */
	protected void createCaseSelectDialoge() {
	    final JFileChooser fc = new JFileChooser();
	    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
	    fc.setDialogTitle("Select Properties File");
	    FileFilter ff = new FileFilter(){
			@Override
			public boolean accept(File f) {
				if( f.getName().endsWith(".properties") ) {
					return true;
				}
				return false;
			}

			@Override
			public String getDescription() {
				return "*.properties";
			}
	    };
	    fc.addChoosableFileFilter(ff);
	    if(lastSelectedFolder!=null)	{
	    	fc.setCurrentDirectory(lastSelectedFolder);
	    } else {
		    fc.setCurrentDirectory(new File("."));
	    }
	    int approve = fc.showOpenDialog(this);
	    if ( approve == JFileChooser.APPROVE_OPTION ) {
			File selectedFile = fc.getSelectedFile();
			lastSelectedFolder = selectedFile.getParentFile();
			setTitle(selectedFile.getName());
	 	    init( selectedFile );
	    }
	}

	/**
	 * This shrinks the internal frame's title pane to 10 pixels high, keeping its current width,
	 * and sets its font to 9 points. The casts require the frame to use a BasicInternalFrameUI.
	 */
	public void prepareFrame(JInternalFrame frame) {
		  ((BasicInternalFrameUI)(frame.getUI()))
		        .getNorthPane().setPreferredSize(
		        		new Dimension( 
		        				((BasicInternalFrameUI)(frame.getUI())).getNorthPane()
		        							.getSize().width, 10));
	 	  ((BasicInternalFrameUI)(frame.getUI()))
		        .getNorthPane().setFont(
		        		((BasicInternalFrameUI)(frame.getUI())).getNorthPane().getFont()
		        							.deriveFont(9.0f));			
	}

	
	File lastSelectedFolder=null;
	
	/**
	 * This needs a loaded problem, which is why the "Run Case" item is enabled only after one is
	 * selected. The controls take priority over the loaded properties. For example, with the
	 * simple radio button selected, the search type becomes the simple constant whatever the file
	 * said. The slot count is written both into the properties and into the problem itself.
	 */
	protected void runCase() 	{
		doLayout();

		new ActorHelper();
		// The run takes what the controls show, on a copy of the properties as loaded.
		final Properties properties = (Properties) mPropertiesAsLoaded.clone();
		properties.setProperty(SubgradientSearch.SEARCH_TYPE_KEY, mController.selectSimple.isSelected()
				? SubgradientSearch.SEARCH_TYPE_SIMPLE_SUBGRADIENT_SEARCH : SubgradientSearch.SEARCH_TYPE_SURROGATE_SUBGRADIENT_SEARCH);
		properties.setProperty(SimpleSubgradientSearch.ALPHA_KEY, String.valueOf(mController.getAlphaValue()));
		properties.setProperty(SimpleSubgradientSearch.ITERATIONS_UNTIL_HALVING_ALPHA_KEY, String.valueOf(mController.getStepsToHalvingA()));
		properties.setProperty(SimpleSubgradientSearch.UPPER_BOUNDARY_KEY, String.valueOf(mController.getUpperBoundaryValue()));
		properties.setProperty("SubgradientSearch.NrTimeSlots", String.valueOf(mController.getTimeSlots()));
		mSelectedProblem.setTimeSlots(mController.getTimeSlots());
		// solve in the background so the UI stays responsive
		new Thread(new Runnable(){
				/* (non-Javadoc)
				 * @see java.lang.Runnable#run()
				 */
				@Override
				public void run() {
					try {
						// Runs off the event thread, reading the selected problem at the moment
						// the thread starts; failures are reported through showStatus from this
						// worker thread.
						ActorHelper.solve(mSelectedProblem, properties, mController.getNrIterations(), false, true);
					} catch( Exception e) {
						e.printStackTrace();
						showStatus(e.getClass().getName()+": "+e.getLocalizedMessage());
					}
				}
		}).start();
	}

	protected void quit() {
		// This ends the whole JVM, not just the window.
		System.exit(0);		
	}
	/**
	 * The GUI flag is set before the window is built, and everything else runs on the event
	 * thread. Each argument that does not start with "-" is loaded as a properties file into the
	 * single frame, so a later file replaces an earlier one. "-nogui" gets an error message, and
	 * other options are ignored. The frame is shown in any case.
	 */
	public static void main(final String[] args) {	
		NgMPPSmain.startGUI =true;
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if(args.length>0)				{
					for(int i=0; i<args.length; i++) {		
						if(!args[i].startsWith("-"))	{ //interpret as location of *.properties file
							FJSSTTFrame.getInstance().init(args[i]);
							FJSSTTFrame.getInstance().setVisible(true);
						} else if(!args[i].toLowerCase().equals("-gui") && args[i].toLowerCase().equals("-nogui")) {
							System.err.println("-nogui is not a valid option; Use at.syvefen.NgMPPS.NgMPPSmain instead");
						}
					}
				}
				// also without a properties file, e.g. with options only
				FJSSTTFrame.getInstance().setVisible(true);
			}
		});
	}

	public void showStatus(String status) {
		// The controller is still null while the constructor runs. The console copy of the message
		// appears only while ConsoleProblemVisualiser.printoutStatus is true.
		if(mController!=null)	{
			mController.showStatus(status);
		}
		mConsoleVisualiser.showStatus(status);	
		repaint();
	}

	public boolean isScaletofit() {
		return mScaletofit;
	}

	public void setScaletofit(boolean scaletofit) {
		this.mScaletofit = scaletofit;
	}

	public double getScalehorizontal() {
		return mScalehorizontal;
	}

	public void setScalehorizontal(double scalehorizontal) {
		this.mScalehorizontal = scalehorizontal;
	}
	public void setScaleFactors(double scaleHorizont, double scaleVertical) {
		mScalehorizontal = scaleHorizont;
		mScalevertical = scaleVertical;
	}

	public double getScalevertical() {
		return mScalevertical;
	}

	public void setScalevertical(double scalevertical) {
		mScalevertical = scalevertical;
	}
	
	public int getDefaultNrIterations()	{
		return mDefaultIterations;
	}

}
