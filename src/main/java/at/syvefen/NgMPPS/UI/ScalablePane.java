/*
 * Draws a timeline of time slots from a MachineData model, either into a scrollable Swing view or
 * into a temporary PNG file. Callers change the model through clearData, updateData and
 * updateMultipliers, and the last two re-run layout. update then either repaints at most once per
 * REPAINT_INTERVAL_ms or, when the static PNG flag is set, writes an image at most every ten
 * seconds. The inner DrawingArea paints each slot inside the clip: a coloured background for its
 * job operations, labelled boxes for operations that start there, and lines for the min, max and
 * average of its multiplier values. The PNG flag is static and is read in the constructor, so it
 * must be set before any pane is built.
 */
package at.syvefen.NgMPPS.UI;

import at.syvefen.NgMPPS.NgMPPSmain;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScalablePane extends JScrollPane implements
ComponentListener {
	static final Logger logger = LoggerFactory.getLogger(ScalablePane.class);

	private static final long serialVersionUID = -1330979464924006036L;

	/**
	 * Never null after construction, because a default MachineData replaces a null argument.
	 */
	private MachineData mMData = null;
	protected String pngName = "";

	private DrawingArea mDrawingArea;

	protected double scalehorizontal = 1;

	/**
	 * Reused by every createImage call and overwritten each time; a new temp file is made only
	 * when this one is missing or not writable.
	 */
	protected File mLastPNG = null;

	/**
	 * Shared by the PNG and repaint throttles in update, so writing an image also pushes back the
	 * next repaint.
	 */
	protected long lastRepaint = 0;

	protected boolean mScaleToFit = false;

	public static final long REPAINT_INTERVAL_ms = 1000L;
	public static final int MIN_HEIGHT = 70;
	public static final int MIN_SLOT_WIDTH = 20;

	/**
	 * Static, so it switches PNG mode for every pane at once.
	 */
	protected static boolean doCreatePNG = false;

	public ScalablePane(String pngName, boolean scaleToFit) {
		this(pngName, scaleToFit, null);
	}

	public ScalablePane(String pngName, boolean scaleToFit, MachineData machData) {
		super();
		this.pngName = pngName;
		mMData = machData;

		if (mMData == null)
			mMData = new MachineData();

		mDrawingArea = new DrawingArea();
		mDrawingArea.setVisible(true);
		// In PNG mode scale-to-fit is forced off, so getScalehorizontal uses the fixed factor
		// instead of the pane width.
		if (getCreatePNG() == false) {
			mScaleToFit = scaleToFit;
			super.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			super.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		} else {
			mScaleToFit = false;
		}
		setViewportView(mDrawingArea);
		// Scrolling repaints the whole pane, so the clip-based slot drawing picks up slots that
		// scroll into view.
		this.getViewport().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				repaint();
			}
		});
	}

	/**
	 * True only when a display is available and NgMPPSmain.startGUI is set; update uses it to
	 * decide whether to repaint.
	 */
	public static boolean openJFrame() {
		return (GraphicsEnvironment.isHeadless() == false && NgMPPSmain.startGUI);
	}

	public static boolean getCreatePNG() {
		return doCreatePNG;
	}

	public static void setCreatePNG(boolean newVal) {
		doCreatePNG = newVal;
	}

	/**
	 * Returns a file only when an image was written in this call. Otherwise it returns null, and
	 * in PNG mode within the ten seconds it falls through to the repaint check.
	 */
	public File update() {
		if (getCreatePNG()) {
			if (System.currentTimeMillis() - lastRepaint > 10000) {
				lastRepaint = System.currentTimeMillis();
				try {
					File f = createImage();
					return f;
				} catch (IOException e) {
					// A write failure also returns null, so callers can't tell it apart from a
					// throttled call.
					e.printStackTrace();
					return null;
				}
			}

		}
		if (openJFrame()) {
			if (System.currentTimeMillis() - lastRepaint > REPAINT_INTERVAL_ms) {
				lastRepaint = System.currentTimeMillis();
				super.repaint();
			}
		}
		return null;
	}

	public void clearData() {
		this.mMData.clearOpToTimeSlots();
	}

	public void updateData(int jobOrMachine, int operation, int begintime, int duration) {
		mMData.assignOpToTimeSlots(jobOrMachine, operation, begintime, duration);
		doLayout();
		invalidate();
	}

	public void updateMultipliers(double[] nextValuesPerTimeslot) {
		mMData.appendMultipliers(nextValuesPerTimeslot);
		doLayout();
		invalidate();
	}

	/**
	 * Example: 50 slots, 8 values per slot and scale 1.5 give 50 × max(8, 20) × 1.5 = 1500.
	 */
	public int getPaneMaxX() {
		return (int) (mMData.getNrTimeslots() * Math.max(mMData.getNrValuesPerTimeslot(), MIN_SLOT_WIDTH) * getScalehorizontal());
	}

	public int getPaneMaxY() {
		return Math.max(getHeight(), MIN_HEIGHT);
	}

	@Override
	public void doLayout() {
		// The view is resized only when there are slots and the size is off by more than 10 px: a
		// view 1495 wide against a computed 1500 is left alone.
		if (mMData != null && mMData.getNrTimeslots() > 0) {
			Dimension currentView = mDrawingArea.getSize();
			int paneMaxY = getPaneMaxY();
			int paneMaxX = getPaneMaxX();

			if (paneMaxX < currentView.getWidth() - 10 || paneMaxX > currentView.getWidth() + 10
					|| paneMaxY < currentView.getHeight() - 10 || paneMaxY > currentView.getHeight() + 10) {
				logger.debug("Resize new Layout: w:" + paneMaxX + " h:" + paneMaxY + " old Layout: w:"
						+ currentView.width + " h:" + currentView.height);
				// Both preferred and actual size are set, so the viewport sees the new extent at
				// once.
				mDrawingArea.setPreferredSize(new Dimension(paneMaxX, paneMaxY));
				mDrawingArea.setSize(new Dimension(paneMaxX, paneMaxY));
			}
		}
		super.doLayout();
	}

	@Override
	public void paint(Graphics g) {
		// createImage depends on this call to render the slots into its image graphics.
		if (mDrawingArea != null)
			mDrawingArea.paint(g);
		super.paint(g);
	}

	public File createImage() throws IOException {
		if (mLastPNG == null || !mLastPNG.canWrite()) {
			mLastPNG = File.createTempFile("NgMPPS-" + pngName + "-", ".png");
		}
		if (mLastPNG != null && mLastPNG.canWrite()) {
			logger.info("Creating Image: w: " + Math.max(getPaneMaxX(), MachineJobActorFrame.WIN_WIDTH) + " h:" + Math.max(getPaneMaxY(), MIN_HEIGHT)
					+ " n:" + mLastPNG.getAbsolutePath());
			// The image is at least MachineJobActorFrame.WIN_WIDTH wide and MIN_HEIGHT tall, even
			// with few slots.
			BufferedImage img = new BufferedImage(Math.max(getPaneMaxX(), MachineJobActorFrame.WIN_WIDTH), Math.max(getPaneMaxY(), MIN_HEIGHT),
					BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics = img.createGraphics();
			graphics.setBackground(new Color(Color.WHITE.getRGB(), true));
			graphics.setColor(new Color(240,240,240));

			paint(graphics);

			ImageIO.write(img, "png", mLastPNG);
			img.flush();
			graphics.dispose();
		}
		return mLastPNG;
	}

	@Override
	protected void finalize() {
		// Removes the temp PNG when the pane is garbage collected.
		if (mLastPNG != null && mLastPNG.canWrite()) {
			mLastPNG.delete();
		}
	}

	@Override
	public void componentResized(ComponentEvent e) {
		// The only listener callback that acts; the other three do nothing.
		invalidate();
	}

	@Override
	public void componentMoved(ComponentEvent e) {
	}

	@Override
	public void componentShown(ComponentEvent e) {
	}

	@Override
	public void componentHidden(ComponentEvent e) {
	}


	class DrawingArea extends JPanel {
		private static final long serialVersionUID = -3710118565522552750L;
		double maxYVal = 10.0;

		@Override
		public void paint(Graphics g) {
			if (mMData == null || mMData.getNrTimeslots() <= 0)
				return;

			// Height comes from the parent, normally the viewport, with a floor of MIN_HEIGHT.
			int paneMaxY = Math.max(getParent().getHeight(), MIN_HEIGHT);

			// Slots are drawn 20 px wide before scaling, whatever the number of values per slot.
			int slotwith = MIN_SLOT_WIDTH;
			int slotwithScaled = (int) (slotwith * getScalehorizontal());
			// Slots are walked from last to first. An operation box starting in one slot reaches
			// Duration slots to the right, and this order draws it over those later slots'
			// backgrounds.
			for (int slot = mMData.getNrTimeslots() - 1; slot >= 0; slot--) {
				int startPos = slot * slotwith;
				int startPosScaled = (int) (startPos * getScalehorizontal());
				Rectangle areatoFill = g.getClipBounds();
				// A slot is drawn when its start lies in (clip.x − slot width, clip.x +
				// clip.width). With clip x 100, width 200 and slot width 20, starts 81 to 299 are
				// drawn.
				if (areatoFill == null
						|| (startPosScaled > areatoFill.x - slotwithScaled && startPosScaled < areatoFill.x + areatoFill.width)) {

					GanttSlotEntry timeslot = mMData.getJobDescriptionForTimeSlot(slot);

					if (timeslot != null) {
						Color c = null;
						// Overlapping operations turn the slot red, stronger with their count: 2
						// operations give 160, and 6 or more reach the cap of 255.
						if (timeslot.JobOPs.size() > 1) {
							c = new Color(Math.min(100 + timeslot.JobOPs.size() * 30, 255), 45, 45);
						} else if (timeslot.JobOPs.size() == 1) {
							c = ColorTheme.getColor(timeslot.JobOPs.get(0).Job);
						}
						if (c != null) {
							g.setColor(c);
							g.fillRect(startPosScaled, 0, slotwithScaled, paneMaxY);
						}

						g.setColor(Color.BLACK);
						int txtX = startPosScaled + 3;
						int txtH = 12;
						for (int i = 0; i < timeslot.JobOPs.size(); i++) {
							// Slot 0 marks an operation's first slot, so each job-op box is drawn
							// once and spans its Duration. DrawOnLine 2 gives y 35, and duration 3
							// at width 20 gives a box 54 wide.
							if (timeslot.JobOPs.get(i).Slot == 0) {
								int txtY = 11 + 12 * timeslot.JobOPs.get(i).DrawOnLine;
								int txtW = slotwithScaled * timeslot.JobOPs.get(i).Duration - 6;
								g.drawRect(txtX, txtY, txtW, txtH);
								g.setColor(ColorTheme.getColor(
										timeslot.JobOPs.get(i).Job));
								g.fillRect(txtX + 1, txtY + 1, txtW - 2, txtH - 2);
								g.setColor(Color.BLACK);
								g.drawString(" " + timeslot.JobOPs.get(i).Job + "-" + timeslot.JobOPs.get(i).Op,
										startPosScaled + 2, txtY + 10);
							}
						}
					}

					// paint multipliers!
					ArrayList<Double> knownVals = mMData.multipliersPerTimeSlot.get(slot);
					// With no values, scale is 0, the max and min lines fall on the bottom edge,
					// and the average is 0/0 = NaN, which the int cast puts at y 0.
					double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, avg = 0;
					for (int pos = 0; pos < knownVals.size(); pos++) {
						max = Math.max(max, knownVals.get(pos));
						min = Math.min(min, knownVals.get(pos));
						avg += knownVals.get(pos);
					}

					int x2 = startPosScaled + (int)(MIN_SLOT_WIDTH * getScalehorizontal());
					// Puts the largest value at 80% of the height: height 100 and max 4 give scale
					// 20 and the max line at y 20. Without a positive value all lines lie on value 0.
					double scale = max > 0 ? paneMaxY / (max * 1.25) : 0;
					double maxV = paneMaxY - (max) * scale;
					min = paneMaxY - (min) * scale;
					avg = paneMaxY - (avg / (double) knownVals.size()) * scale;
					g.setColor(Color.BLUE);
					int valFontsize = 9;
					g.drawLine(startPosScaled, (int) maxV, x2, (int) maxV);
					g.setColor(Color.GREEN);
					g.drawLine(startPosScaled, (int) min, x2, (int) min);
					g.setColor(Color.CYAN);
					g.drawLine(startPosScaled, (int) avg, x2, (int) avg);
					Font old = g.getFont();
					g.setFont(old.deriveFont((float) valFontsize));
					g.setColor(Color.GRAY);
					// The slot index is drawn in grey at the bottom, and the newest multiplier
					// value at the top, cut to 5 characters ("12.3456" becomes "12.34").
					g.drawString(Integer.toString(slot), startPosScaled, paneMaxY);
					g.setColor(Color.BLACK);
					if (knownVals.size() > 0) {
						String price = knownVals.get(knownVals.size() - 1).toString();
						g.drawString(price.substring(0, Math.min(price.length(), 5)), startPosScaled, 9);
					}
					g.setFont(old);
				}
			}
		}
	}

	/**
	 * A fixed table of ten base colours, picked by job number.
	 */
	static class ColorTheme {
		static Color colors[] = { new Color(0xEF, 0x97, 0x0B), new Color(0xEF, 0xDC, 0x0B), new Color(0xB1, 0xEF, 0x0B),
				new Color(0x10, 0xEF, 0x0B), new Color(0x0B, 0xEF, 0xD2), new Color(0x0B, 0xA7, 0xEF),
				new Color(0x0B, 0x56, 0xEF), new Color(0x5C, 0x0B, 0xEF), new Color(0xAC, 0x0B, 0xEF),
				new Color(0xAC, 0x0B, 0x8C) };

		/**
		 * Negative indexes get one fixed red. From 10 up, the index wraps onto the table, and one
		 * channel is lowered while another is raised by 5 × index, clamped to 0..255. For example,
		 * index 12 uses colors[2] with a shift of 60.
		 */
		static Color getColor(int index) {
			if (index < 0)
				return new Color(0xEF, 0x0B, 0x16);
			if (index < colors.length) {
				return colors[index];
			} else {
				Color c = colors[index % colors.length];
				int shift = index * 5;
				if (c.getRed() > c.getGreen() && c.getGreen() > c.getBlue()) {
					return new Color(Math.max(c.getRed() - shift, 0), c.getGreen(),
							Math.min(c.getBlue() + shift, 255));
				} else if (c.getGreen() > c.getRed() && c.getRed() > c.getBlue()) {
					return new Color(c.getRed(), Math.max(c.getGreen() - shift, 0),
							Math.min(c.getBlue() + shift, 255));
				} else if (c.getBlue() > c.getRed() && c.getBlue() > c.getGreen()) {
					return new Color(c.getRed(), Math.min(c.getGreen() + shift, 255),
							Math.max(c.getBlue() - shift, 0));
				} else if (c.getRed() > c.getBlue() && c.getBlue() > c.getGreen()) {
					return new Color(Math.max(c.getRed() - shift, 0), Math.min(c.getGreen() + shift, 255),
							c.getBlue());

				} else if (c.getGreen() > c.getBlue() && c.getBlue() > c.getRed()) {
					return new Color(Math.min(c.getRed() + shift, 255), Math.max(c.getGreen() - shift, 0),
							c.getBlue());
				} else if (c.getBlue() > c.getGreen() && c.getGreen() > c.getRed()) {
					return new Color(Math.min(c.getRed() + shift, 255), c.getGreen(),
							Math.max(c.getBlue() - shift, 0));
				} else {
					// Reached when no branch above matches, for example when channels tie; the
					// result is a grey of 2 × shift, capped at 255.
					return new Color(Math.min(shift * 2, 255), Math.min(shift * 2, 255), Math.min(shift * 2, 255));
				}
			}
		}
	}

	/**
	 * In fit mode, width is divided by the unscaled total. With width 1000, 50 slots and 8 values
	 * per slot: 1000 / (20 × 50) = 1.0.
	 */
	public double getScalehorizontal() {
		if (mScaleToFit) {
			return getWidth() / (double) (Math.max(mMData.getNrValuesPerTimeslot(), MIN_SLOT_WIDTH) * mMData.getNrTimeslots());
		}
		return scalehorizontal;
	}

	/**
	 * Has an effect only when scale-to-fit is off.
	 */
	public void setScalehorizontal(double scalehorizontal) {
		this.scalehorizontal = scalehorizontal;
	}
}
