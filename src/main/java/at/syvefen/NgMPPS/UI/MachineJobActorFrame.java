package at.syvefen.NgMPPS.UI;

import at.syvefen.NgMPPS.Actors.GUIActor;
import at.syvefen.NgMPPS.Actors.NgMPPSMachineActor;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The MachineJobActorFrame is a special Frame to display lots of values on canvas.
 * 
 * This class defines a window for a JobActor.
 *
 */
public class MachineJobActorFrame extends JFrame {
	protected GUIActor mActor;
	protected ScalablePane mPane;

	
	/**
	 * Private; windows are created through getNewWindow.
	 */
	private MachineJobActorFrame(GUIActor myActor, String title){
		
		JFrame.setDefaultLookAndFeelDecorated(false);
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		this.mActor = myActor;
		mPane = new ScalablePane(title, false);
		add(mPane);
		
		Dimension space = Toolkit.getDefaultToolkit().getScreenSize();
		// This is how many windows fit stacked in the screen height; e.g. 1080 / 180 = 6. Actor id
		// 7 then goes to column 1, row 1. Machine actors fill columns from the right edge, all
		// others from the left.
		int nrOfWindowsPerRow = (int) space.getHeight() / WIN_HEIGHT;
	
		int column = myActor.getId() / (nrOfWindowsPerRow);
		int row = myActor.getId() % (nrOfWindowsPerRow);
		if (myActor instanceof NgMPPSMachineActor) {
			this.setBounds((int) space.getWidth() - (column + 1) * WIN_WIDTH, row * WIN_HEIGHT, WIN_WIDTH, WIN_HEIGHT);
		} else {
			this.setBounds(column * WIN_WIDTH, row * WIN_HEIGHT, WIN_WIDTH, WIN_HEIGHT);
		}
		setSize(WIN_WIDTH, WIN_HEIGHT);
		setTitle(title);


		// Closing the window makes the actor die; the actor is handed in through init because the
		// adapter holds it in its own field.
		this.addWindowListener(new WindowAdapter() {
			GUIActor myActor = null;

			public void windowClosing(WindowEvent windowEvent) {

				myActor.onDie();
			}

			public WindowAdapter init(GUIActor actor) {
				this.myActor = actor;
				return this;
			}
		}.init(myActor));

		// The frame is shown later on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				invalidate();
				setVisible(true);
			}

		});

	}
	
	public static final int  WIN_WIDTH = 500;
	public static final int WIN_HEIGHT = 180; 
	
	/**
	 * 
	 * @param myActor	the actor, that shows something on the Frame
	 * @param title		title of Frame
	 * @return the pane to draw on, or null if neither a frame nor a PNG is created
	 */
	public static ScalablePane getNewWindow(GUIActor myActor, String title){
		// Without a frame but with PNG output enabled, a pane is still created to draw on.
		if(ScalablePane.openJFrame()){
			MachineJobActorFrame m = new MachineJobActorFrame(myActor, title);
			return m.mPane;
		} else if (ScalablePane.getCreatePNG()){
			return new ScalablePane(title, false);
		}
		return null;
	}

	private static final long serialVersionUID = -6399121125260331359L;

}
