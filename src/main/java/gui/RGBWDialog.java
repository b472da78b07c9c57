/*
 * Shows a borderless modal popup for one RGBW light and returns the command string the user chose,
 * or null. open builds the shell, wires the controls, places the shell beside the given point,
 * then runs its own event loop until the shell is disposed. The paint listener draws the frame and
 * an optional pointer arrow once into a cached image. Each button handler writes the shared value
 * field and closes the shell. The close listener re-enables the parent. The picked colour is kept
 * in the color field, which the swatch click writes and the buttons read. A command packs
 * operation code 7 with three 6-bit channels, each carrying an on/off flag in bit 6, into one
 * integer followed by " 0".
 */
package gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import resources.Home;
import resources.RGBW;
import resources.StateSwitch;

public class RGBWDialog extends Dialog {

    /**
     * Result handed back by open; it stays null unless a button handler assigns it before closing
     * the shell.
     */
    String value = null;
    /**
     * gd2 is shared by the three buttons, gd4 sizes the colour swatch and gd5 makes the composite
     * span both shell columns.
     */
    private GridData gd, gd2, gd3, gd4, gd5;
    /**
     * Static, so all instances share them; each call to open replaces them with fresh layouts.
     */
    private static GridLayout sh_gl, comp_gl;
    /**
     * Captured once when the class loads, from NexoVision.shell; used to fill the inner panel so
     * it matches the main window.
     */
    private static Color default_bkg = NexoVision.shell.getBackground();
    /**
     * Set by the positioning code in open before shell.open(), and read later by the paint
     * listener. True means the shell sits to the right of the point, with the arrow on its left
     * edge.
     */
    private boolean right = true;
    /**
     * Vertical shift in pixels applied to the arrow when the shell had to be moved up to stay on
     * screen.
     */
    private int arrow_offset = 0;

    private Composite comp = null;
    /**
     * Cached background, created on the first paint and reused by every later paint.
     */
    private Image img = null;
    /**
     * Null until the user picks a colour in the colour dialog; cancelling that dialog sets it back
     * to null.
     */
    private RGB color = null;
    private Label labelCOLOR;
    /**
     * Stripes image shown in the swatch while no colour is known; SWT loads it from a path
     * relative to the working directory.
     */
    private Image no_color = null;
    private RGBW sw_rgbw = null;

    public RGBWDialog(Shell parent) {
        super(parent);
    }

    /**
     * Opens the modal dialog window.
     *
     * @param position point the dialog arrow points at, or null to center the dialog
     * @param sw RGBW switch whose last state gives the initial color
     * @return the action value to send, or null if nothing was chosen
     */
    public String open(final Point position, RGBW sw) {

        sw_rgbw = sw;
        // Get the parent of the dialog
        final Shell shell = new Shell(getParent(), SWT.NO_TRIM | SWT.APPLICATION_MODAL | SWT.NO_BACKGROUND);

        // The parent stays disabled while the popup is open; shellClosed enables it again.
        if (shell.getParent() != null) {
            shell.getParent().setEnabled(false);
        }

        shell.setText(NexoVision.I18N_Dictionary.getString("RGBWDialog-Title"));

        shell.setBackgroundMode(4);
        // The 48-pixel side margins keep the widgets inside the inner panel, which the painter
        // starts at x = 32 + 4 + 8 = 44. The outer 32 pixels on each side are left free for the
        // arrow.
        sh_gl = new GridLayout(2, false);
        sh_gl.marginLeft = 48;
        sh_gl.marginRight = 48;
        sh_gl.marginTop = 12;
        sh_gl.marginBottom = 12;
        shell.setLayout(sh_gl);

        // PAINT PART
        shell.addPaintListener(new PaintListener() {
            @Override
            public void paintControl(PaintEvent e) {

                // Only the first paint draws. It copies what the shell currently shows into img,
                // then paints the frame over it. Because img is never reset, the size at the first
                // paint stays fixed for the life of the dialog.
                if (img == null) {

                    img = new Image(Display.getCurrent(), shell.getSize().x, shell.getSize().y);
                    e.gc.copyArea(img, 0, 0);
                    GC gc = new GC(img);

                    // A radius of 0 makes the round-rectangle calls draw square corners.
                    int corners_r = 0;

                    int shadow_offset_x = 8;
                    int shadow_offset_y = 8;
                    int rl_frame_width = 8;

                    // prepare tool
                    gc.setAntialias(SWT.ON);

                    // DRAW DROP SHADOW:
                    // shadow (simple, soft)
                    gc.setForeground(new Color(Display.getCurrent(), 30, 30, 30));
                    gc.setBackground(new Color(Display.getCurrent(), 30, 30, 30));
                    // Eight rectangles are drawn, each inset one more pixel per side, with alpha
                    // rising from 16 to 72. The overlapping layers therefore darken toward the
                    // middle: i = 0 fills x = 32, y = 0 at alpha 16, and i = 7 fills x = 39, y =
                    // 7, width size.x - 78 at alpha 72.
                    for (int i = 0; i < shadow_offset_x; i++) {
                        gc.setAlpha(16 + i * 8);
                        if (right) {
                            gc.fillRoundRectangle(32 + i, 0 + i, shell.getSize().x - (64 + i * 2), shell.getSize().y - i * 2, (int) (corners_r * 1.5f), (int) (corners_r * 1.5f));
                        } else {
                            gc.fillRoundRectangle(32 + i, 0 + i, shell.getSize().x - (64 + i * 2), shell.getSize().y - i * 2, (int) (corners_r * 1.5f), (int) (corners_r * 1.5f));
                        }
                    }

                    // arrow shadow
                    if (position != null) {
                        // Shrinking triangles build the arrow's soft shadow. For i = 0 with the
                        // arrow on the left, the tip is at (2, 36) and the base at x = 34 spans y
                        // = 20 to 52. Each step moves the base inward by one pixel at each end and
                        // shifts the tip and base by a pixel toward each other.
                        for (int i = 0; i < shadow_offset_x; i++) {
                            Path arrow = new Path(Display.getCurrent());
                            if (right) {
                                arrow.moveTo(i + 2, 36 + arrow_offset);
                                arrow.lineTo(32 - i + 2, 20 + i + arrow_offset);
                                arrow.lineTo(32 - i + 2, 52 - i + arrow_offset);
                            } else {
                                // Mirror of the left-side shadow, measured back from the shell
                                // width.
                                arrow.moveTo(shell.getBounds().width - i - 2, 36 + arrow_offset);
                                arrow.lineTo(shell.getBounds().width - (i + 32) - 2, 20 + i + arrow_offset);
                                arrow.lineTo(shell.getBounds().width - (i + 32) - 2, 52 - i + arrow_offset);
                            }
                            arrow.close();
                            gc.setAlpha(16 + i * 8);
                            gc.fillPath(arrow);
                        }
                    }

                    gc.setAntialias(SWT.ON);
                    // Back to fully opaque after the shadow loops, so the panel covers the shadow
                    // completely.
                    gc.setAlpha(255);
                    gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
                    gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
                    if (right) {
                        // Gray outer panel at x = 36, y = 4, width size.x - 72, height size.y - 8;
                        // it sits centred on the shadow.
                        gc.fillRoundRectangle(32 + shadow_offset_x / 2, 0 + shadow_offset_y / 2, shell.getSize().x - (64 + shadow_offset_x), shell.getSize().y - shadow_offset_y, corners_r, corners_r);
                    } else {
                        gc.fillRoundRectangle(32 + shadow_offset_x / 2, 0 + shadow_offset_y / 2, shell.getSize().x - (64 + shadow_offset_x), shell.getSize().y - shadow_offset_y, corners_r, corners_r);
                    }
                    gc.setForeground(default_bkg);
                    gc.setBackground(default_bkg);
                    if (right) {
                        // The inner fill is inset 8 pixels from the left and right only. This
                        // leaves two gray side strips as the frame, while the top and bottom run
                        // flush with the panel.
                        gc.fillRectangle(32 + shadow_offset_x / 2 + rl_frame_width, 0 + shadow_offset_y / 2, shell.getSize().x - (64 + shadow_offset_x) - rl_frame_width * 2, shell.getSize().y - shadow_offset_y);
                    } else {
                        gc.fillRectangle(32 + shadow_offset_x / 2 + rl_frame_width, 0 + shadow_offset_y / 2, shell.getSize().x - (64 + shadow_offset_x) - rl_frame_width * 2, shell.getSize().y - shadow_offset_y);
                    }

                    // side frames
                    gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_LINES));
                    gc.setLineWidth(2);
                    // A 2-pixel outline is drawn over the same rectangle as the gray panel.
                    gc.drawRectangle(32 + shadow_offset_x / 2, 0 + shadow_offset_y / 2, shell.getSize().x - (64 + shadow_offset_x), shell.getSize().y - shadow_offset_y);

                    gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
                    gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));

                    // draw arrow head
                    if (position != null) {
                        Path arrowHead = new Path(Display.getCurrent());
                        if (right) {
                            // With the arrow on the left, the tip is at (6, 36 + offset) and the
                            // base at x = 38 spans 20 to 52. The base therefore overlaps the
                            // panel's left edge, which is at x = 36.
                            arrowHead.moveTo(6, 36 + arrow_offset);
                            arrowHead.lineTo(38, 20 + arrow_offset);
                            arrowHead.lineTo(38, 52 + arrow_offset);
                        } else {
                            arrowHead.moveTo(shell.getBounds().width - 4 - 2, 36 + arrow_offset);
                            arrowHead.lineTo(shell.getBounds().width - 32 - 4 - 2, 20 + arrow_offset);
                            arrowHead.lineTo(shell.getBounds().width - 32 - 4 - 2, 52 + arrow_offset);
                        }
                        arrowHead.close();
                        gc.fillPath(arrowHead);
                        gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
                        gc.drawPath(arrowHead);
                        // draw cut between arrow head and shell
                        gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
                        gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
                        if (right) {
                            // A 4-pixel gray strip from x = 37, or mirrored on the right, paints
                            // over the frame outline and the arrow's white edge where they meet,
                            // so the arrow looks joined to the panel.
                            gc.fillRectangle(32 + shadow_offset_x / 2 + 1, 0 + shadow_offset_y / 2 + 1, 4, shell.getSize().y - shadow_offset_y - 2);
                        } else {
                            gc.fillRectangle(shell.getSize().x - (32 + shadow_offset_x / 2) - 5, 0 + shadow_offset_y / 2 + 1, 4, shell.getSize().y - shadow_offset_y - 2);
                        }
                    }

                    // dispose
                    gc.setForeground(default_bkg);
                    gc.setBackground(default_bkg);
                    gc.dispose();
                }

                // Every paint, including the first, just blits the cached image.
                e.gc.drawImage(img, 0, 0);
            }
        });
        // PAINT PART

        gd = new GridData();
        gd.horizontalAlignment = GridData.FILL;
        gd.grabExcessHorizontalSpace = true;

        gd2 = new GridData();
        gd2.horizontalAlignment = SWT.LEFT;
        gd2.widthHint = 100;
        gd2.heightHint = 32;

        gd3 = new GridData();
        gd3.horizontalSpan = 2;
        gd3.horizontalAlignment = SWT.CENTER;
        gd3.widthHint = 100;
        gd3.heightHint = 32;

        gd4 = new GridData();
        gd4.horizontalAlignment = SWT.CENTER;
        gd4.widthHint = 32;
        gd4.heightHint = 32;

        gd5 = new GridData();
        gd5.horizontalAlignment = GridData.FILL;
        gd5.grabExcessHorizontalSpace = true;
        gd5.horizontalSpan = 2;

        comp_gl = new GridLayout(5, false);
        comp_gl.marginLeft = 2;
        comp_gl.marginRight = 2;
        comp_gl.marginTop = 0;
        comp_gl.marginBottom = 0;

        // composite
        comp = new Composite(shell, SWT.NONE);
        // Same gray as the painted frame, so the button row blends into it.
        comp.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
        comp.setLayout(comp_gl);
        comp.setLayoutData(gd5);

        // image shown when no color is set
        no_color = new Image(Display.getCurrent(), "images/Ikonki_api/stripes.gif");

        // button ALL_ON
        final Button buttonON = new Button(comp, SWT.PUSH);
        buttonON.setLayoutData(gd2);

        buttonON.setText(NexoVision.I18N_Dictionary.getString("RGBWDialog-ButtonOn"));
        buttonON.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent event) {

                // only if color is set
                if (color != null) {
                    // Each channel is reduced to 0–63 by dividing by 4, and the on flag adds 64.
                    // Op 7 takes the low byte and r, g and b take bytes 1 to 3. Example: (255,
                    // 128, 0) switched on gives r = 127, g = 96, b = 64, so param1 = 7 + 32512 +
                    // 6291456 + 1073741824 = 1080065799. No channel exceeds 127, so param1 stays
                    // non-negative.
                    int op = 7;
                    int on_off = 1;
                    int r = color.red / 4 + (on_off << 6);
                    int g = color.green / 4 + (on_off << 6);
                    int b = color.blue / 4 + (on_off << 6);
                    int param1 = (op << 0) + (r << 8) + (g << 16) + (b << 24);
                    int param2 = 0;

                    RGBWDialog.this.value = param1 + " " + param2;
                } // use generic RGBW profile
                else {
                    // With no picked colour, action 1 of the current switch is sent instead. The
                    // cast requires Home.getCurrentSwitch() to return a StateSwitch, or a
                    // ClassCastException is thrown.
                    RGBWDialog.this.value = ((StateSwitch) Home.getCurrentSwitch()).getAction(1);
                }

                // close dialog
                shell.close();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent event) {

            }
        });

        // button ALL_OFF
        final Button buttonOFF = new Button(comp, SWT.PUSH);
        buttonOFF.setLayoutData(gd2);

        buttonOFF.setText(NexoVision.I18N_Dictionary.getString("RGBWDialog-ButtonOff"));
        buttonOFF.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent event) {

                if (color != null) {

                    // only if color is set
                    int op = 7;
                    // Bit 6 is clear here, so (255, 128, 0) becomes channels 63, 32 and 0, and
                    // param1 = 7 + 16128 + 2097152 = 2113287.
                    int on_off = 0;
                    int r = color.red / 4 + (on_off << 6);
                    int g = color.green / 4 + (on_off << 6);
                    int b = color.blue / 4 + (on_off << 6);
                    int param1 = (op << 0) + (r << 8) + (g << 16) + (b << 24);
                    int param2 = 0;

                    RGBWDialog.this.value = param1 + " " + param2;
                } // use generic RGBW profile
                else {
                    // Without a picked colour, action 2 of the current switch is used as the off
                    // command.
                    RGBWDialog.this.value = ((StateSwitch) Home.getCurrentSwitch()).getAction(2);
                }

                // close dialog
                shell.close();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent event) {

            }
        });

        // color label
        labelCOLOR = new Label(comp, SWT.BORDER);
        labelCOLOR.setLayoutData(gd4);

        // set initial color (if available)
        if ((sw_rgbw != null) && (sw_rgbw.getLastStateValue(0) != null)) {

            // Only the first space-separated token is decoded. If it is not an integer, parseInt
            // throws NumberFormatException.
            int packed_rgb = Integer.parseInt(sw_rgbw.getLastStateValue(0).split(" ")[0]);

            // Subtraction binds tighter than the shift, so this is (packed - 7) >> 8, which drops
            // the op byte. The 0x3F masks then drop the on/off bit. Example: 1080065799 gives
            // 0x40607F, so r = 63, g = 32, b = 0, shown as (252, 128, 0). The low two bits of each
            // channel are lost.
            packed_rgb = packed_rgb - 7 >> 8;
            int r = packed_rgb & 0x3F;
            int g = (packed_rgb >> 8) & 0x3F;
            int b = (packed_rgb >> 16) & 0x3F;

            // Only the swatch shows this colour; the color field stays null, so the buttons still
            // treat the colour as unset until the user picks one.
            labelCOLOR.setBackgroundImage(null);
            labelCOLOR.setBackground(new Color(Display.getCurrent(), new RGB(r * 4, g * 4, b * 4)));
        } else {
            // set "stripes"
            labelCOLOR.setBackgroundImage(no_color);
            labelCOLOR.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
        }
        labelCOLOR.addMouseListener(new MouseListener() {
            @Override
            public void mouseUp(MouseEvent event) {
                // The dialog always starts at white, not at the colour the swatch currently shows.
                ColorDialog cd = new ColorDialog(shell, SWT.NO_TRIM | SWT.APPLICATION_MODAL | SWT.NO_BACKGROUND);
                cd.setText(NexoVision.I18N_Dictionary.getString("RGBWDialog-ColorDialog-Title"));
                cd.setRGB(new RGB(255, 255, 255));
                // The result replaces color whether or not the user confirmed; a cancel leaves it
                // null and restores the stripes.
                color = cd.open();
                if (color != null) {
                    labelCOLOR.setBackgroundImage(null);

                    labelCOLOR.setBackground(new Color(Display.getCurrent(), color));
                } else {
                    labelCOLOR.setBackgroundImage(no_color);
                    labelCOLOR.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
                }
            }

            @Override
            public void mouseDown(MouseEvent event) {

            }

            @Override
            public void mouseDoubleClick(MouseEvent event) {

            }
        });

        // button SET COLOR
        final Button buttonSETCOL = new Button(comp, SWT.PUSH);
        buttonSETCOL.setLayoutData(gd2);

        buttonSETCOL.setText(NexoVision.I18N_Dictionary.getString("RGBWDialog-ButtonSetColor"));
        buttonSETCOL.addSelectionListener(new SelectionListener() {
            @Override
            public void widgetSelected(SelectionEvent event) {

                // SET COLOR keeps the light's last on/off state and changes only the colour bits,
                // using the same packing as the ON and OFF buttons.
                if (color != null) {

                    // get current ON/OFF
                    int op = 7;
                    int on_off = 0; // OFF

                    // Last state 1 keeps the light on and 2 keeps it off. Any other value, or no
                    // switch, leaves on_off at 0, so a new colour is sent as off.
                    int last_state = (sw_rgbw != null) ? sw_rgbw.getLastState(0) : 0;

                    if (last_state == 1) {
                        on_off = 1;
                    } else if (last_state == 2) {
                        on_off = 0;
                    }

                    int r = color.red / 4 + (on_off << 6);
                    int g = color.green / 4 + (on_off << 6);
                    int b = color.blue / 4 + (on_off << 6);
                    int param1 = (op << 0) + (r << 8) + (g << 16) + (b << 24);
                    int param2 = 0;

                    RGBWDialog.this.value = param1 + " " + param2;
                } else {
                    // With no colour chosen, SET COLOR closes with a null result, so open returns
                    // null.
                    RGBWDialog.this.value = null;
                }

                // close dialog
                shell.close();
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent event) {

            }
        });

        shell.addShellListener(new ShellListener() {
            public void shellActivated(ShellEvent event) {
            }

            // Runs when a button calls shell.close(), before the shell is disposed.
            public void shellClosed(ShellEvent event) {

                // activate parent
                if (shell.getParent() != null) {
                    shell.getParent().setEnabled(true);
                }
                if (shell.getParent() == NexoVision.getShell()) {
                    // The call is queued with asyncExec, so the main view lifts its blackout only
                    // after the current close event has been handled.
                    NexoVision.display.asyncExec(new Runnable() {
                        public void run() {
                            RoomView.BlackOut(false);
                        }
                    });
                }
            }

            public void shellDeactivated(ShellEvent event) {
            }

            public void shellDeiconified(ShellEvent event) {
            }

            public void shellIconified(ShellEvent event) {
            }
        });

        // Packing first fixes the shell size, which the placement code below reads through
        // getBounds.
        shell.pack();

        // set location of the dialog
        if (position == null) {
            // Without a point, the popup is centred over the main window.
            shell.setLocation(((NexoVision.getShell().getBounds().width - shell.getBounds().width) / 2) + NexoVision.getShell().getBounds().x, ((NexoVision.getShell().getBounds().height - shell.getBounds().height) / 2) + NexoVision.getShell().getBounds().y);
        } else {
            // prevent dialog popup to disappear from screen:
            if (position.x + shell.getBounds().width > NexoVision.display.getBounds().width) {
                // would leave the screen on the right: show on the left side
                if (position.y + shell.getBounds().height > NexoVision.display.getBounds().height) {
                    // The popup is lifted so its bottom sits 20 pixels above the screen bottom,
                    // and the arrow is pushed down by the same amount so it still lines up with
                    // the point. Example: y = 700, height 200, screen 800 gives an offset of 120,
                    // so the shell top is at 580 and the arrow centre at 580 + 156 = 736, the same
                    // as 700 + 36.
                    arrow_offset = position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20;
                    // The arrow's lowest point, 52 plus its 8-pixel shadow, must stay inside the
                    // shell. If it would not, position.y is moved up by the excess, which caps
                    // arrow_offset at height - 60. This changes the caller's Point object.
                    if (arrow_offset + 32 + 20 + 8 > shell.getBounds().height) {
                        position.y -= (arrow_offset + 32 + 20 + 8 - shell.getBounds().height);
                        arrow_offset = position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20;
                    }
                    // The shell top is placed at position.y minus the same overflow, which matches
                    // the arrow offset.
                    shell.setLocation(position.x - 80 - shell.getBounds().width, position.y - (position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20));
                } else {
                    arrow_offset = 0;
                    shell.setLocation(position.x - 80 - shell.getBounds().width, position.y);
                }
                // Tells the painter to draw the arrow on the shell's right edge, pointing back at
                // the point.
                right = false;
                shell.update();
            } else {
                // fits on the right side
                if (position.y + shell.getBounds().height > NexoVision.display.getBounds().height) {
                    arrow_offset = position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20;
                    if (arrow_offset + 32 + 20 + 8 > shell.getBounds().height) {
                        position.y -= (arrow_offset + 32 + 20 + 8 - shell.getBounds().height);
                        arrow_offset = position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20;
                    }
                    shell.setLocation(position.x, position.y - (position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20));
                } else {
                    // default
                    arrow_offset = 0;
                    shell.setLocation(position.x, position.y);
                }
                right = true;
                shell.update();
            }
        }

        // open dialog
        shell.open();
        // open blocks its caller here, dispatching events until a button closes and disposes the
        // shell.
        while (!shell.isDisposed()) {
            if (!Display.getCurrent().readAndDispatch()) {
                Display.getCurrent().sleep();
            }
        }

        // Holds whatever the last button handler stored, or null if none ran.
        return value;
    }

}
