package MelreNix;

import gda.device.DeviceException;
import gda.px.bcm.BCMFinder;
import gda.px.beamlineparameters.Beamlineparameters;
import gda.px.camera.Camera;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

public class JidIPDISP extends JPanel implements ActionListener {

/* *********************************************************************** */
/* Measurement panel for a PXImage: a JMenuBar, output text, resolution    */
/* input boxes and control buttons, optionally shown in its own JDialog    */
/* *********************************************************************** */

// Static and type variables

   private final int SHOW = 1;
   private final int REMOVE = 2;

//PXImage being measured
   private JidPXImage img_obj;
//Dialog flag, true if required in own dialog window
   private boolean dialg;
//Device objects
   private Beamlineparameters beampars;
   private Camera camera;
// Dialog window
   private JDialog dialog_win = null;
//Layout object parts
   private JMenuBar menu_bar;
   private JPanel panel_centre;
   private JPanel panel_buttons;
   private JPanel panel_left;
   private JPanel panel_right;
   private JMenu menu1;
   private JMenu menu2;
   private JPanel pan_r1;
   private JPanel pan_r2;
   private JPanel pan_r3;
   private JPanel pan_r4;
   private JPanel pan_r5;
   private JPanel pan_r6;
   private JCheckBox set_all;
   private JLabel lab2;        
   private JTextField txt2;
   private JLabel lab3;        
   private JTextField txt3;
   private JLabel lab4;        
   private JTextField txt4;
   private JLabel lab5;        
   private JTextField txt5;
   private JLabel lab6;        
   private JTextField txt6;
   private JScrollPane scroll_text;
   private JTextArea output_text;
   private JLabel instruction;
//menus
   private JMenuItem meas_itm1, meas_itm2, meas_itm3, meas_itm4, meas_itm5,
             meas_itm6, meas_itm7, meas_itm8, meas_itm9;
   private JMenuItem circ_additm, circ_delitm;
   private JMenuItem clear_symitm;

// buttons
   private JButton but_close;
   private JLabel close_holder;
   private JButton but_fit;
   private JButton but_done;
   private JButton but_cancel;

// state logicals
   private boolean show_circ = false;
   private boolean cent_inp = false;
   private boolean resol_inp = false;
   private boolean spacing_inp = false;
   private boolean circ_inp = false;
   private boolean circ_completed = false;
   private boolean cent_marked = false;
   private boolean centre_measured = false;
   private boolean gda_centre_set = false;
   private boolean auto_res = true;

   private double[] resol;  // array of resolution values for circles
   private int norder = 2;  // order for cell spacing measurement
   private int spacing_sp;  // spot selected for spacing
   private double xsp1, ysp1;      // co-ord (as) of first spot selected for spacing

// current image metadata source
   private boolean header_data;   // source = metadata obj, false=gda info
   private MelreNixHeader img_head;
// circle data spots for fitting
   private Vector<Circ_symbol> circ_spots = new Vector<Circ_symbol>(50);
   private int ncirc_spots = 0;
// circle select mode
   private boolean circ_add;

// fitted circle data
   private boolean circle_fitted = false;
   private double fit_circ_xcen = 0.;
   private double fit_circ_ycen = 0.;

// local detector info
   private double x_cen = 0.;
   private double y_cen = 0.;
   private double distance = 0.;
   private double wavelength = 0.;
   private double tilt = 0.;

//colours
   private Color centre_colr = Color.cyan;
   private Color rescirc_colr = Color.magenta;
   private Color resol_colr = Color.blue;
   private Color circ_sp_colr = new Color( 255, 50, 50 ); // orangy red
   private Color fit_circ_colr = Color.red;


/**
 * Interactive measurement panel
 * 
 * @param img_obj   PXimage to be measured
 * @param dialg     In dialog flag
 * @param mark_cen     Mark lab centre  now?
 */
    public JidIPDISP ( JidPXImage img_obj, boolean dialg, boolean mark_cen ) {
/* constructor */ 

// record reference to image object
      this.img_obj = img_obj;

// store dialog flag and devices
      this.dialg = dialg;
      beampars = BCMFinder.getParameters();
      camera = BCMFinder.getCamera();

// current image meta data not used initially
      header_data = false;


// create GUI objects
      setBorder( BorderFactory.createEtchedBorder( EtchedBorder.LOWERED ) );
      setLayout( new BorderLayout() );
      menu_bar = new JMenuBar();
      panel_centre = new JPanel();
      panel_centre.setLayout( new BorderLayout( 5, 5 ) );
      panel_buttons = new JPanel();
      panel_buttons.setLayout( new FlowLayout() );
      panel_left = new JPanel();
      panel_left.setLayout( new BorderLayout() );
      panel_right = new JPanel();
      panel_right.setLayout( new GridLayout( 6, 1 ) );
      panel_centre.add( panel_left, BorderLayout.WEST );
      panel_centre.add( panel_right, BorderLayout.EAST );
// add non-menu parts to JPanel
      add( menu_bar, BorderLayout.NORTH );
      add( panel_centre, BorderLayout.CENTER );
      add( panel_buttons, BorderLayout.SOUTH );

// set menus to menu bar
      menu1 = new JMenu( "Measure" );
      meas_itm1 = menu1.add( "Show Centre Symbol" );
      meas_itm1.addActionListener( this );
      meas_itm2 = menu1.add( "Clear Centre Symbol" );
      meas_itm2.addActionListener( this );
      meas_itm3 = menu1.add( "Display Resolution Circles" );
      meas_itm3.addActionListener( this );
      meas_itm4 = menu1.add( "Remove Resolution Circles" );
      meas_itm4.addActionListener( this );
      meas_itm5 = menu1.add( "Measure Centre Position" );
      meas_itm5.addActionListener( this );
      meas_itm6 = menu1.add( "Measure Spot Resolution" );
      meas_itm6.addActionListener( this );
      meas_itm7 = menu1.add( "Measure Cell Spacing" );
      meas_itm7.addActionListener( this );
      meas_itm8 = menu1.add( "Measure a Circle" );
      meas_itm8.addActionListener( this );
      meas_itm9 = menu1.add( "Set Centre from Circle" );
      meas_itm9.addActionListener( this );
      set_meas_menu_states();
// circle select menu
      circ_additm = new JMenuItem("Add points" );
      circ_additm.addActionListener( this );
      circ_delitm = new JMenuItem("Delete points" );
      circ_delitm.addActionListener( this );
//to remove temp symbols
      clear_symitm = new JMenuItem("Clear Temporary Symbols" );
      clear_symitm.addActionListener( this );
//menu 2 used for temporarily both of above
      menu2 = new JMenu( "Options" );

// set appropriate menu bar using above
      set_menu_bar();

// output groups into panel
      output_text = new JTextArea( 6, 25 );
      output_text.setEditable( false );
      scroll_text = new JScrollPane( output_text, 
                                     JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, 
                                     JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );

      panel_left.add( scroll_text, BorderLayout.NORTH );
      instruction = new JLabel();
      panel_left.add( instruction, BorderLayout.SOUTH );

// data groups into panel
// set resolutions
      pan_r1 = new JPanel();
      pan_r1.setLayout( new BorderLayout() );
      set_all = new JCheckBox( "Set all circles", auto_res );
      set_all.addActionListener( this );
      pan_r1.add( set_all, BorderLayout.WEST );

      pan_r2 = new JPanel();
      pan_r2.setLayout( new BorderLayout() );
      lab2 = new JLabel( "Outer circle(A):" );
      txt2 = new JTextField( 6 );
      txt2.addActionListener( this );
      pan_r2.add( lab2, BorderLayout.WEST );
      pan_r2.add( txt2, BorderLayout.EAST );

      pan_r3 = new JPanel();
      pan_r3.setLayout( new BorderLayout() );
      lab3 = new JLabel( "Circle 2 (A):" );
      txt3 = new JTextField( 6 );
      txt3.addActionListener( this );
      pan_r3.add( lab3, BorderLayout.WEST );
      pan_r3.add( txt3, BorderLayout.EAST );

      pan_r4 = new JPanel();
      pan_r4.setLayout( new BorderLayout() );
      lab4 = new JLabel( "Circle 3 (A):" );
      txt4 = new JTextField( 6 );
      txt4.addActionListener( this );
      pan_r4.add( lab4, BorderLayout.WEST );
      pan_r4.add( txt4, BorderLayout.EAST );

      pan_r5 = new JPanel();
      pan_r5.setLayout( new BorderLayout() );
      lab5 = new JLabel( "Inner Circle (A):   " );
      txt5 = new JTextField( 6 );
      txt5.addActionListener( this );
      pan_r5.add( lab5, BorderLayout.WEST );
      pan_r5.add( txt5, BorderLayout.EAST );

      pan_r6 = new JPanel();
      pan_r6.setLayout( new BorderLayout() );
      lab6 = new JLabel( "Spacing order:" );
      txt6 = new JTextField( 6 );
      txt6.addActionListener( this );
      txt6.setText( JidUtils.intstr( norder ) );
      pan_r6.add( lab6, BorderLayout.WEST );
      pan_r6.add( txt6, BorderLayout.EAST );

      panel_right.add( pan_r1 );
      panel_right.add( pan_r2 );
      panel_right.add( pan_r3 );
      panel_right.add( pan_r4 );
      panel_right.add( pan_r5 );
      panel_right.add( pan_r6 );

// control buttons
      but_close = new JButton("Close");
      close_holder = new JLabel(" ");
// set holder label size the same as the close button
      Dimension siz = but_close.getPreferredSize();
      close_holder.setPreferredSize( siz );
      but_close.addActionListener( this );
      but_fit = new JButton("Fit circle now");
      but_fit.addActionListener( this );
      but_done = new JButton("Option Done");
      but_done.addActionListener( this );
      but_cancel = new JButton("Cancel Option");
      but_cancel.addActionListener( this );
// put the buttons in
      set_panel_buttons();

// set action listener for image trigger events
      img_obj.addActionListener( this );

// Mark centre if required
      if( mark_cen ) {
         mark_centre( true );
         set_meas_menu_states();
      }

// Set default initial resolutions (2.5, 3.75, 5., 10.)
      resol = setResolutionsArray( 2.5 );
      txt2.setText(JidUtils.fstr(resol[0],2));
      txt3.setText(JidUtils.fstr(resol[1],2));
      txt4.setText(JidUtils.fstr(resol[2],2));
      txt5.setText(JidUtils.fstr(resol[3],2));

    }

/************************** class methods *****************************/

/**
 * For setting up new image.
 *
 * @param mark_cen   Marking option; SHOW=1, REMOVE=2
 * @param show_res   Resolution circle option; SHOW=1, REMOVE=2
 */
/* see below */
    public void newImage( int mark_cen, int show_res ) {
       newImage( mark_cen, show_res, null );
    }
/**
 * For setting up new image.
 *
 * @param mark_cen   Marking option; SHOW=1, REMOVE=2
 * @param show_res   Resolution circle option; SHOW=1, REMOVE=2
 * @param filnam     Image filename
 * @param hd_reader  MelreNixHeaderReader
 */
    public void newImage( int mark_cen, int show_res, String filnam,
                          MelreNixHeaderReader hd_reader ) { 
/* set the image header data and call the normal image setup method */
       MelreNixHeader hd = null;
       // Any header read failure, or no reader, leaves hd null, and the image falls back to gda
       // values.
       if( hd_reader != null ) {
          try {
             hd = hd_reader.readImageHeader( filnam );
          }
          catch(MalformedURLException e){ hd = null; }
          catch(FileNotFoundException e){ hd = null; }
          catch(IOException e){ hd = null; }
       }
       newImage( mark_cen, show_res, hd );
    }

/**
 * For setting up new image.
 *
 * @param mark_cen   Marking option; SHOW=1, REMOVE=2
 * @param show_res   Resolution circle option; SHOW=1, REMOVE=2
 * @param hd         Detector parameters
 */
    public void newImage( int mark_cen, int show_res, MelreNixHeader hd  ) { 
/* Method to do various options when a new image has been loaded */

// image head (detector) info
       header_data = false;
       // The header is used only when present. Otherwise get_current_detpars reads the device
       // values.
       if( hd != null ) { header_data = true; }
       img_head = hd;
       
       // A new image drops any measured centre, so the centre comes from the new header or gda
       // values again.
       centre_measured = false;

// clear old stuff
       del_temp_symbols();
       instruction.setText(" ");
       clear_meas_flags();
       circ_spots.setSize( 0 );
       ncirc_spots = 0;
       circle_fitted = false;
       fit_circ_xcen = 0.;
       fit_circ_ycen = 0.;
    
// reset menu and  panel buttons
       set_menu_bar();
       set_panel_buttons();

// mark lab centre or not
       if( mark_cen == SHOW ) { 
          // Only SHOW and REMOVE act. Any other value leaves the centre mark and its flag as they
          // were.
          mark_centre( true ); 
          cent_marked = true;
       }
       else if( mark_cen == REMOVE ) { 
          mark_centre( false );
          cent_marked = false;
       }

// add resolution circles or not
       if( show_res == SHOW ) { 
          // Only SHOW and REMOVE act. Any other value leaves the circles unchanged.
          show_circles(); 
       }
       else if( show_res == REMOVE ) {
          erase_circles();
          show_circ = false;
       }

// update measure menu options
       set_meas_menu_states();


    }

/**
 * To create stand alone JDialog window.
 */
    public JDialog createDialog( JFrame frame ) {
// Create dialog window 
       if( !dialg ) { return null; }

       // The dialog is non-modal, so the image stays usable for clicking points while the panel is
       // open.
       dialog_win = new JDialog( frame, "Measure Image", false );
       dialog_win.getContentPane().add( this );
       dialog_win.pack();
       return dialog_win;
    }

/**
 * To set resolution circles.
 *
 * @param reslim     Lowest resol
 */
    public void setResolutionCircles( double reslim ) {
// compute resol array and update gui
       double[] res = setResolutionsArray( reslim );
       // res needs at least 4 entries. Only the first four are copied into resol and the boxes.
       for( int i = 0; i < 4; i++ ) {
          resol[i] = res[i];
          switch( i ) {
             case 0: txt2.setText(JidUtils.fstr(resol[0],2)); break;
             case 1: txt3.setText(JidUtils.fstr(resol[i],2)); break;
             case 2: txt4.setText(JidUtils.fstr(resol[i],2)); break;
             case 3: txt5.setText(JidUtils.fstr(resol[i],2)); break;
          }
       }                                                          
       set_all.setEnabled( true );
    }

/**
 * To set resolution circles.
 *
 * @param res        Resolution values for the four circles
 * @param setyes     Enable the "Set all circles" check box
 */
    public void setResolutionCircles( double[] res, boolean setyes  ) {
// set resol array and update gui
       for( int i = 0; i < 4; i++ ) {
          // res needs at least 4 entries, and only the first four are used.
          resol[i] = res[i];
          switch( i ) {
             case 0: txt2.setText(JidUtils.fstr(resol[0],2)); break;
             case 1: txt3.setText(JidUtils.fstr(resol[i],2)); break;
             case 2: txt4.setText(JidUtils.fstr(resol[i],2)); break;
             case 3: txt5.setText(JidUtils.fstr(resol[i],2)); break;
          }
       }
       set_all.setEnabled( setyes );
    }

/************************** static methods *****************************/

/* Mark the lab centre position */
/* Inputs: pximg     PXImage to mark  */
/*         x,y_cen   Lab centre co-ords (arbitrary screen pixels)       */
    public static void markImageCentre( JidPXImage pximg, 
                                        double x_cen, double y_cen, Color colr ) {

       pximg.markCentre( x_cen, y_cen, colr, 2 );
       
    }

/* Remove any marked lab centre position */
/* Inputs: pximg     PXImage to unmark  */
    public static void unmarkImageCentre( JidPXImage pximg ) {

       pximg.removeCentre();
       
    }


/*  Display the resolution circles and the beam position */
/*  Inputs: pximg       PXImage to mark  */
/*  In/outputs: none */
    public static void showResolutionCircles( JidPXImage pximg,
                                      double x_cen, double y_cen,
                                      double distance, double wavelength, double tilt, 
                                      double pixsiz_x, double pixsiz_y, 
                                      int ncirc, double[] res, Color colr ) {

       double[] xr = new double[3];
       double[] xrr = new double[3];
       double[] axis = { 1., 0., 0. };
       double[] vdc = new double[3];

       double dg2rd = Math.PI/180.;
       int nstep = 120;

       JidVec ax = new JidVec( axis );
       DetPars detp = get_det_pars( distance, tilt );

/* loop over circles, rotating each reciprocal vector in steps to produce joined vectors */
       for( int icirc=0; icirc<ncirc; icirc++ ) {

          // By Bragg's law, dstar here is wavelength/d, i.e. 2·sin(theta) on a unit Ewald sphere.
          // With wavelength 1.0 and res 2.5, dstar = 0.4, sinthe = 0.2 and costhe = 0.98.
          // res[icirc] must be non-zero, and for res below wavelength/2, sinthe exceeds 1 and
          // costhe becomes NaN.
          double dstar = wavelength / res[icirc];
          double sinthe = 0.5 * dstar;
          double costhe = Math.sqrt(1.-sinthe*sinthe);
//        reciprocal lattice vector
          xr[0] = -dstar * sinthe;
          xr[1] = dstar*costhe;
          xr[2] = 0.;

          // xr = (-dstar·sin, dstar·cos, 0) lies on the unit sphere used by the projection: |xr +
          // (1,0,0)|² = 1 - dstar² + dstar² = 1. Its x component is never positive, so the
          // upper-hemisphere rejection in reciprocalLatticeToDetector does not apply.
          JidVec xrv = new JidVec( xr );

          JidXY xyf = reciprocalLatticeToDetector( xr, distance, detp.s0, detp.ddinv,
                                          detp.dnorm );
          JidXY xyd = mmtoras( xyf, x_cen, y_cen, pixsiz_x, pixsiz_y );
          int ixpix1 = JidUtils.nint( xyd.x );
          int iypix1 = JidUtils.nint( xyd.y );

          double delrot = 360./nstep;
          Jid3x3 matr;
          JidVec xrrv;
          // Rotating xr about the x axis sweeps the cone of constant resolution. 120 steps of 3
          // degrees each draw one segment from the previous point, and the last step at 360
          // degrees closes the circle on its start point.
          for( int istep=1; istep<=nstep; istep++ ) {

             boolean upd = false;
             // Only the final segment of each circle asks the image to update, so each circle
             // triggers one redraw rather than 120.
             if( istep == nstep ) upd = true;

             double ang = delrot * istep;
//           get rotation matrix at rot step for new reciprocal lattice vector
             matr = JidUtils.rotationMatrix(ang * dg2rd, ax);
             xrrv = JidUtils.multMatrixVector(matr, xrv );
             xrrv.getVectorArray( xrr );

//           project new reciprocal vector onto detector
             xyf = reciprocalLatticeToDetector( xrr, distance, detp.s0, detp.ddinv,
                                           detp.dnorm );
             xyd = mmtoras( xyf, x_cen, y_cen, pixsiz_x, pixsiz_y );
             int ixpix2 = JidUtils.nint( xyd.x );
             int iypix2 = JidUtils.nint( xyd.y );

             // Every circle segment and the beam symbol share this id, which is the id
             // eraseResolutionCircles deletes.
             pximg.addVector( 1000111, 
                              ixpix1, iypix1, ixpix2, iypix2, 
                              colr, 2, upd );
             ixpix1 = ixpix2;
             iypix1 = iypix2;

          }
                                    
       }

/* mark beam centre on image  */
       xr[0] = 0.;
       xr[1] = 0.;
       xr[2] = 0.;

       // A zero reciprocal vector projects along -s0, the direct beam. Without tilt this gives (0,
       // 0) mm, i.e. the beam mark lands exactly on x_cen, y_cen. With tilt it is offset. The ray
       // is scaled onto the detector plane as in reciprocalLatticeToDetector.
       JidVec xrv = new JidVec( xr );
       JidVec vstor1 = JidUtils.subtractVector( xrv, detp.s0 );
       JidVec ts = JidUtils.scaleVector( vstor1, Math.abs( distance*distance/
                                    JidUtils.vectorDotProduct( vstor1, detp.dnorm ) ) );
       JidVec vdcc = JidUtils.multMatrixVector( detp.ddinv, ts );
   vdcc.getVectorArray( vdc );


       JidXY xyf = new JidXY( vdc[0], vdc[1] );
       JidXY xyd = mmtoras( xyf, x_cen, y_cen, pixsiz_x, pixsiz_y );
       int ixpix0 = JidUtils.nint( xyd.x );
       int iypix0 = JidUtils.nint( xyd.y );
       pximg.addSymbol( 1000111,
                        ixpix0, iypix0, 8, colr,
                        2, true );

    }

/* Erase all resolution circles from image  */
/*  Inputs: pximg       PXImage to clear */
/*  In/outputs: none */
    public static void eraseResolutionCircles( JidPXImage pximg ) {
    
       pximg.deleteVector( 1000111 );
       pximg.deleteSymbols( 1000111 );
   
    }

    // resolution array from a lowest resolution limit
    public static double[] setResolutionsArray( double reslim ) {
       // Multiples 1, 1.5, 2 and 4 of the limit: 2.5 gives 2.5, 3.75, 5 and 10.
       double[] res = new double[4];
       res[0] = reslim;
       res[1] = 1.5*reslim;
       res[2] = 2.*reslim;
       res[3] = 4.*reslim;

       return res;
    }

    // resolution of a spot from its as co-ords
    public static double spotResolution( double ax1_pos, double ax2_pos, 
                                  double x_cen, double y_cen, 
                                  double distance, double wavelength, double tilt, 
                                  double pixsiz_x, double pixsiz_y ) {
       double[] xr = new double[3];
       DetPars detp = get_det_pars( distance, tilt );

//    calc q of spot
       JidXY xyd = new JidXY( ax1_pos, ax2_pos );
       // Screen pixels become mm from the centre: (x - x_cen)·pixsiz. For example, with x_cen 1000
       // and pixsiz 0.1, pixel 1426 is 42.6 mm.
       JidXY xyf = rastomm( xyd, x_cen, y_cen, pixsiz_x, pixsiz_y );
       JidVec xrv = detectorToReciprocalLattice( xyf.x, xyf.y, 
                                           detp.s0, detp.dmat, 0. );
   xrv.getVectorArray( xr );

//    calc resolution
       double d = Math.sqrt( xr[0]*xr[0] + xr[1]*xr[1] + xr[2]*xr[2] );
       // A spot at the beam centre gives |xr| = 0. The floor turns that into wavelength/0.0001
       // instead of a division by zero.
       if( d < 0.0001 ) d = 0.0001;

       // |xr| equals wavelength/d, so d = wavelength/|xr|. With wavelength 1.0 and |xr| = 0.4 the
       // result is 2.5 A.
       return wavelength/d;
    }

    // compute cell spacing between spots from their as co-ords
    public static double cellSpacing( double ax1_pos1, double ax2_pos1, 
                               double ax1_pos2, double ax2_pos2, int nord, 
                               double x_cen, double y_cen, 
                               double distance, double wavelength, double tilt, 
                               double pixsiz_x, double pixsiz_y ) {
       JidVec xrv1, xrv2, xrv;

       DetPars detp = get_det_pars( distance, tilt );

//    calculate q-space vects from both
       JidXY xyd = new JidXY( ax1_pos1, ax2_pos1 );
       JidXY xyf = rastomm( xyd, x_cen, y_cen, pixsiz_x, pixsiz_y );
       xrv = detectorToReciprocalLattice( xyf.x, xyf.y,
                                          detp.s0, detp.dmat, 0. );
       // Dividing by the wavelength turns the unit-sphere vector into a true reciprocal vector in
       // 1/A, so that the difference of two spots is a reciprocal spacing.
       xrv1 = JidUtils.scaleVector( xrv, 1./wavelength );

       xyd = new JidXY( ax1_pos2, ax2_pos2 );
       xyf = rastomm( xyd, x_cen, y_cen, pixsiz_x, pixsiz_y );
       xrv = detectorToReciprocalLattice( xyf.x, xyf.y,
                                          detp.s0, detp.dmat, 0. );
       xrv2 = JidUtils.scaleVector( xrv, 1./wavelength );

       JidVec dxr = JidUtils.subtractVector( xrv1, xrv2 );
       double ds = JidUtils.vectorDotProduct( dxr, dxr );
       double spacing = 0.;
       // Two spots nord orders apart along a lattice row differ by nord/a in reciprocal space, so
       // a = nord/|difference|. For example, 0.02 1/A between spots with order 2 gives 100 A.
       // Spots closer than about 3.2e-4 1/A, e.g. the same spot twice, return 0.
       if( ds > 1.e-7 ) {
          spacing = nord/Math.sqrt( ds );
       }
       return spacing;
    }

/* Fit a circle for a set of points supplied as millimetre co-ordinates */
/* Also draw the circle and its centre. Return circle object            */
    public static JidCircle fitCircle( JidPXImage pximg,
                                   int npoints, double[] x, double[] y,
                                   double x_cen, double y_cen, 
                                   double pixsiz_x, double pixsiz_y,
                                   Color colr ) {

       JidCircle crc;

       int ixpix1 = 0;
       int iypix1 = 0;
       int ixpix2 = 0;
       int iypix2 = 0;

       JidXY xyd = new JidXY( 0., 0. );
       JidXY xyf = new JidXY( 0., 0. );
       JidError err = new JidError();
       JidDouble rms = new JidDouble( 0. );

       // Fewer than 3 points, or a failed fit, returns null and draws nothing.
       if( npoints < 3 ) return null;

       int nstep = 120;
//    fit circle to the points
       crc = JidUtils.fitCircle( npoints, x, y, rms, err );
       if( crc == null || err.err ) return null;

// loop over angles to produce screen symbols
// first transform circle centre back to screen co-ords
       xyf.x = crc.xcen;
       // The fitted centre is in mm relative to x_cen, y_cen and goes back to screen pixels with
       // the same centre. The screen result therefore does not depend on which centre was used.
       xyf.y = crc.ycen;
       xyd = mmtoras( xyf, x_cen, y_cen, pixsiz_x, pixsiz_y );

       double xcent = xyd.x;
       double ycent = xyd.y;

       boolean upd;
       double delrot = 2.*Math.PI/nstep;
       // The loop runs from 0 to nstep inclusive: 121 points and 120 segments. The first point
       // only seeds the start, and the last point returns to angle 2·pi.
       for( int istep=0; istep<=nstep; istep++ ) {

          upd = false;
          if( istep == nstep ) upd = true;

          double ang = istep * delrot;
//        transform back to screen pixels
          xyf = new JidXY( crc.rad*Math.cos(ang), crc.rad*Math.sin(ang) );
          // Radius offsets are divided by each axis's pixel size, so unequal pixel sizes draw the
          // circle as an ellipse in screen pixels.
          xyd = mmtoras( xyf, xcent, ycent, pixsiz_x, pixsiz_y );
          ixpix2 = JidUtils.nint( xyd.x );
          iypix2 = JidUtils.nint( xyd.y );
          if( istep > 0 ) {
             pximg.addVector( 1000115, 
                              ixpix1, iypix1, ixpix2, iypix2, 
                              colr, 2, upd );
          }
          ixpix1 = ixpix2;
          iypix1 = iypix2;
       }

// show centre
       ixpix1 = JidUtils.nint(xcent);
       iypix1 = JidUtils.nint(ycent);
       // The circle and its centre mark share one id, which is the id eraseFittedCircle and
       // del_temp_symbols remove.
       pximg.addSymbol( 1000115, ixpix1, iypix1, 
                        8, colr, 2, true );

       return crc;
    }

/* Erase fitted circles from image  */
/*  Inputs: pximg       PXImage to clear */
/*  In/outputs: none */
    public static void eraseFittedCircle( JidPXImage pximg ) {
  
       pximg.deleteVector( 1000115 );
       pximg.deleteSymbols( 1000115 );
  
    }

/**
 * To set actionlistener actions. 
 */
    public void actionPerformed( ActionEvent ev ) {
       int ixpix0, iypix0;
       String str;
       int ival;
       double rval;

       if( ev.getSource() == meas_itm1 ) {
     // 1 Mark centre  menu
          mark_centre( true );
          cent_marked = true;
          set_meas_menu_states();

       }
       else if( ev.getSource() == meas_itm2 ) {
     // 2 Cancel centre menu
          mark_centre( false );        
          cent_marked = false;
          set_meas_menu_states();

       }
       else if( ev.getSource() == meas_itm3 ) {
     // 3 Display resolution circles menu
          if( !dist_wave_ok() ) return;
          show_circles();
          set_meas_menu_states();

       }
       else if( ev.getSource() == meas_itm4 ) {
     // 4 Cancel Resolution circles
          erase_circles(); 
          show_circ = false;
          set_meas_menu_states();

       }
       else if( ev.getSource() == meas_itm5 ) {
     // 5 Centre measurement select
          instruction.setText(" ");
          clear_meas_flags();
          cent_inp = true;
          instruction.setText("<<<Select centre on image>>>");
          set_menu_bar();
          set_panel_buttons();
          set_meas_menu_states();

       }
       else if( ev.getSource() == meas_itm6 ) {
     // 6 Spot resolution measurement
          instruction.setText(" ");
          clear_meas_flags();
          if( !dist_wave_ok() ) return;
          resol_inp = true;
          instruction.setText("<<<Select spot on image>>>");
          set_menu_bar();
          set_panel_buttons();
          set_meas_menu_states();

       }
       else if( ev.getSource() == meas_itm7 ) {

     // 7 Cell spacing measurement
          instruction.setText(" ");
          clear_meas_flags();
          if( !dist_wave_ok() ) return;
          spacing_sp = 1;
          spacing_inp = true;
          instruction.setText("<<<Select first spot on image>>>");
          set_menu_bar();
          set_panel_buttons();
          set_meas_menu_states();

       }
       else if( ev.getSource() == meas_itm8 ) {

     // 8 Select circle points
          instruction.setText(" ");
          clear_meas_flags();
          circ_spots.setSize( 0 );
          ncirc_spots = 0;
          circ_inp = true;
          circ_completed = false;
          circ_add = true;
          instruction.setText("<<<Select circle points on image>>>");
          set_menu_bar();
          set_panel_buttons();
          set_meas_menu_states();

       }
       else if( ev.getSource() == meas_itm9 ) {

     // 9 Set centre from circle
          if( circle_fitted ) {
             x_cen = fit_circ_xcen;
             y_cen = fit_circ_ycen;

             str = "Measured centre = "+JidUtils.fstr(x_cen,1)+", "+
                                        JidUtils.fstr(y_cen,1)+"\n";
             output_text.append(str);
             // Set before mark_centre for the same reason: it keeps the fitted centre when the
             // detector values are reloaded.
             centre_measured = true;

     // set centre on image display, set gda if required
             set_gda_centre();
             mark_centre( true );
             cent_marked = true;
     // redisplay circles if already shown
             if( show_circ ) show_circles();
             set_meas_menu_states();
          }
   
       }
       else if( ev.getSource() == circ_additm ) {

     // Add circle points (only after circ selected)
          if( circ_inp ) {
             circ_add = true;
             instruction.setText(
                "<<<Select circle points on image>>>");
          }

       }
       else if( ev.getSource() == circ_delitm ) {

     // Delete circle points  (only after circ selected)
          if( circ_inp ) {
             circ_add = false;
             instruction.setText(
                "<<<Delete circle points on image>>>");
          }

       }
       else if( ev.getSource() == clear_symitm ) {

     //    Clear symbols added for various actions but temporary
          del_temp_symbols();

       }
       else if( ev.getSource() == but_done ) {

     // Done button, same as measuring/selection cancelled
          del_temp_symbols();
          instruction.setText(" ");
          clear_meas_flags();
          set_menu_bar();
          set_panel_buttons();
          set_meas_menu_states();

       }
       else if( ev.getSource() == but_cancel ) {

     // Cancel button, same as Done 
     //    but in circle select mode the selected spots are dropped
          if( circ_inp ) {
     //      delete spots
             circ_spots.setSize( 0 );
             // Cancel drops the selected circle points. Done leaves them in circ_spots, though
             // their symbols are erased, until the next circle selection.
             ncirc_spots = 0;
          }

          del_temp_symbols();
          instruction.setText(" ");
          clear_meas_flags();
          set_menu_bar();
          set_panel_buttons();
          set_meas_menu_states();

       }
       else if( ev.getSource() == but_close ) {

     // Close button within panel
          if( circ_inp ) {
     //      delete spots
             circ_spots.setSize( 0 );
             ncirc_spots = 0;
          }

          del_temp_symbols();

          instruction.setText(" ");
          clear_meas_flags();
          set_menu_bar();
          set_panel_buttons();
          set_meas_menu_states();
     // close dialog as well as panel
          if( dialg && dialog_win != null ) dialog_win.setVisible(false);

       }
       else if( ev.getSource() == but_fit ) {

     //  Fit circle now, needs at least 3 spots
          if( ncirc_spots < 3 ) {
             // This check mirrors the 3-point minimum in fitCircle, so the user gets a warning
             // rather than a silent no-op.
             JOptionPane.showMessageDialog ( output_text,
                                        "Less than three spots selected",
                                        "Too few spots warning",
                                        JOptionPane.WARNING_MESSAGE );
             return;
          }

          fit_circle();

       }
       else if( ev.getSource() == set_all ) {

          auto_res = set_all.isSelected();

       }
       else if( ev.getSource() == txt2 ) {

//     Set circle 
          str = txt2.getText();
          rval = JidUtils.dval( str, 0.0 );
          // Empty or unparsable text reads as 0, and non-positive values restore the previous box
          // value instead of being stored.
          if( rval > 0. ) {
             resol[0] = rval;
             // With Set all circles ticked, the outer value also resets the other three using the
             // 1, 1.5, 2 and 4 multiples.
             if( auto_res ) {
                double[] res = setResolutionsArray( rval );
                for( int i = 1; i < 4; i++ ) {
                   resol[i] = res[i];
                   switch( i ) {
                      case 1: txt3.setText(JidUtils.fstr(resol[i],2)); break;
                      case 2: txt4.setText(JidUtils.fstr(resol[i],2)); break;
                      case 3: txt5.setText(JidUtils.fstr(resol[i],2)); break;
                   }
                }
             }

          }
          else {
             txt2.setText(JidUtils.fstr(resol[0],2));
          }
          if( show_circ ) show_circles();

       }
       else if( ev.getSource() == txt3 ) {

//     Set circle 
          str = txt3.getText();
          rval = JidUtils.dval( str, 0.0 );
          if( rval > 0. ) {
             resol[1] = rval;
          }
          else {
             txt3.setText(JidUtils.fstr(resol[1],2));
          }
          if( show_circ ) show_circles();

       }
       else if( ev.getSource() == txt4 ) {

//     Set circle 
          str = txt4.getText();
          rval = JidUtils.dval( str, 0.0 );
          if( rval > 0. ) {
             resol[2] = rval;
          }
          else {
             txt4.setText(JidUtils.fstr(resol[2],2));
          }
          if( show_circ ) show_circles();

       }
       else if( ev.getSource() == txt5 ) {

//     Set circle 
          str = txt5.getText();
          rval = JidUtils.dval( str, 0.0 );
          if( rval > 0. ) {
             resol[3] = rval;
          }
          else {
             txt5.setText(JidUtils.fstr(resol[3],2));
          }
          if( show_circ ) show_circles();

       }
       else if( ev.getSource() == txt6 ) {

//     Set spacing order
          str = txt6.getText();
          ival = JidUtils.intval( str, 0 );
          // An order below 1 (including unparsable text) is forced to 1 so the spacing never
          // multiplies by zero or a negative order.
          if( ival < 1 ) {
             norder = 1;
             txt6.setText("1");
          }
          else {
             norder = ival;
          }

//     reprompt for second spot for spacing as well if dependent
          if( spacing_inp && spacing_sp == 2 ) {
             // If the first spacing spot is already chosen, the prompt is refreshed to show the
             // new order.
             str = "<<<Select order "+JidUtils.intstr(norder)
                                     +" spot>>>";
             instruction.setText(str);
          }

       }
       else if( ev.getSource() == img_obj ) {

//      Mouse action on image
          MelreNixPosition pos;
//      Action for centring
          if( cent_inp ) {
             pos = img_obj.getPosition();
             ixpix0 = pos.ax1_pix;
             iypix0 = pos.ax2_pix;
             // The clicked pixel becomes the centre directly, in the same screen co-ordinates the
             // projections use.
             x_cen = ixpix0;
             y_cen = iypix0;
             str = "Measured centre = "+JidUtils.fstr(x_cen,1)+", "+
                                        JidUtils.fstr(y_cen,1)+"\n";
             output_text.append(str);
             // centre_measured must be set before mark_centre. mark_centre reloads the detector
             // values, and otherwise the clicked centre would be replaced by the header or gda
             // centre.
             centre_measured = true;

//           set centre on image display, set gda if required
             set_gda_centre();
             mark_centre( true );
             cent_marked = true;
//           redisplay circles if already shown
             if( show_circ ) show_circles();

             set_meas_menu_states();
             return;
          }

//      Action for spot resolution measurement
          if( resol_inp ) {
             pos = img_obj.getPosition();
             ixpix0 = pos.ax1_pix;
             iypix0 = pos.ax2_pix;
//         mark point with symbol
             img_obj.addSymbol( 1000113, 
                                ixpix0, iypix0, 8, 
                                resol_colr, 2, true );

//      then calculate q of spot and then resolution
             // Reloads distance, wavelength and tilt from the current source before each
             // measurement.
             get_current_detpars();
             MelreNixData imgd = img_obj.getImageData();
             double resl = spotResolution( ixpix0, iypix0, x_cen, y_cen, 
                                           distance, wavelength, tilt,
                                           imgd.pixsiz_x, imgd.pixsiz_y );
             str = "Resolution = "+JidUtils.fstr( resl, 3 )+" A\n";
             output_text.append(str);
             
          }

//      Action for spot spacing measurement
          else if( spacing_inp ) {
             pos = img_obj.getPosition();
             ixpix0 = pos.ax1_pix;
             iypix0 = pos.ax2_pix;
//         mark point with symbol
             img_obj.addSymbol( 1000114, 
                                ixpix0, iypix0, 8, 
                                resol_colr, 2, true );
             
//         first or second point?
             if( spacing_sp == 1 ) {
//            remember co-ords and prompt for 2nd
                xsp1 = ixpix0;
                ysp1 = iypix0;
                // spacing_sp goes 1 -> 2 on the first click and back to 1 after the second click,
                // so further pairs can be measured without reselecting the menu.
                spacing_sp = 2;
//            get spacing order from box
                spacing_order();                   
//            prompt for 2nd spot
                str = "<<<Select order "+JidUtils.intstr(norder)
                                        +" spot>>>";
                instruction.setText(str);
                return;
             }

//         second spot, calculate spacing and output
             double xsp2 = ixpix0;
             double ysp2 = iypix0;
//         get spacing order from box
             spacing_order();
             get_current_detpars();
             MelreNixData imgd = img_obj.getImageData();
             // The second spot uses the order read from the box at this moment, so a change made
             // between the two clicks counts.
             double cell_sp = cellSpacing( xsp1, ysp1, xsp2, ysp2, norder, 
                                          x_cen, y_cen, distance, wavelength, tilt, 
                                          imgd.pixsiz_x, imgd.pixsiz_y );
             instruction.setText(" ");
             str = "Cell spacing (using order "+JidUtils.intstr(norder)+") = "+
                                         JidUtils.fstr( cell_sp, 1 )+" A\n";
             output_text.append(str);
             spacing_sp = 1;
             instruction.setText("<<<Select first spot on image>>>");
             
          }

//      Action for circle select
          else if( circ_inp ) {
             pos = img_obj.getPosition();
             ixpix0 = pos.ax1_pix;
             iypix0 = pos.ax2_pix;
             if( !circ_add ) {
//            delete point
                if( ncirc_spots < 1 ) return;
                // Finds the selected point nearest the click by squared pixel distance.
                double dsq, dsqmin = 1.E6;
                int idx = 0;
                Circ_symbol csym;
                for( int i = 0; i < ncirc_spots; i++ ) {
                   csym = circ_spots.elementAt(i);
                   dsq = (csym.xpix-ixpix0)*(csym.xpix-ixpix0) + 
                         (csym.ypix-iypix0)*(csym.ypix-iypix0); 
                   if( dsq < dsqmin ) {
                      idx = i;
                      dsqmin = dsq;
                   }
                }
//            delete if within 6 pixels
                if( dsqmin < 36. ) {
                   // Deletion only happens within 6 pixels of a point (squared distance below 36).
                   // A click farther from every point leaves the list unchanged.
                   csym = circ_spots.elementAt( idx );
                   // The symbol is removed by its id and the position it was added at. The vector
                   // entry is removed at the same index so the count stays in step.
                   img_obj.deleteSymbol( 1000500,
                                         csym.xpix, csym.ypix,
                                         0, null, 
                                         0 );
                   circ_spots.removeElementAt( idx );
                   ncirc_spots--;
                }
                return;
             }
//         mark point with symbol
             Circ_symbol csym = new Circ_symbol( ixpix0, iypix0, 
                                                8, 
                                                circ_sp_colr, 2 );
             // The screen position is kept so the point can later be found by nearest distance and
             // deleted.
             circ_spots.add( csym );
             img_obj.addSymbol( 1000500,
                                ixpix0, iypix0, 8, 
                                circ_sp_colr, 2, true );
             ncirc_spots++;

          }

       }

    }

/************************** private methods *****************************/

/**
 * To set panel buttons as required. 
 */
    private void set_panel_buttons() {
       boolean but = false;
       panel_buttons.removeAll();        
       if( cent_inp || resol_inp || spacing_inp ) { 
          panel_buttons.add( but_done );
          but = true;
       }
       else if( circ_inp ) {
          if( circ_completed ) {
             panel_buttons.add( but_done );
             but = true;
          }
          else {
             panel_buttons.add( but_fit );
             panel_buttons.add( but_cancel );
             but = true;
          }
       }
       // In dialog mode Close is always present. Otherwise a blank label the size of Close holds
       // the row height when no buttons show.
       if( dialg ) 
          panel_buttons.add( but_close );
       else if( !but )
          panel_buttons.add( close_holder );
       
       panel_buttons.validate();
       panel_buttons.repaint();
    }

/**
 * To set menu bar component.
 */
    private void set_menu_bar() {
        menu_bar.removeAll();
        menu_bar.add( menu1 );
        // menu2 is one menu refilled with either the circle point items or the symbol clear item,
        // and is left off the bar otherwise.
        if( circ_inp && !circ_completed ) {
//         m2 chosen and items set
           menu2.removeAll();
           menu2.add( circ_additm );
           menu2.add( circ_delitm );
           menu_bar.add( menu2 );
        }
        else if( resol_inp || spacing_inp ) {
//         simple menu for sym clear
           menu2.removeAll();
           menu2.add( clear_symitm );
           menu_bar.add( menu2 );
        }
        menu_bar.repaint();

    }

/**
 * To set measure menu items states.
 */
    private void set_meas_menu_states() {
// set menu items for selected options
      MelreNixData imgd = img_obj.getImageData();
      // Without image data every Measure item is disabled, since all measurements need pixel sizes
      // from it.
      if( imgd == null ) {
         meas_itm1.setEnabled( false );
         meas_itm2.setEnabled( false );
         meas_itm3.setEnabled( false );
         meas_itm4.setEnabled( false );
         meas_itm5.setEnabled( false );
         meas_itm6.setEnabled( false );
         meas_itm7.setEnabled( false );
         meas_itm8.setEnabled( false );
         meas_itm9.setEnabled( false );
         return;
      }
      if( cent_marked ) {
          meas_itm1.setEnabled( false );
          meas_itm2.setEnabled( true );
      }
      else {
          meas_itm1.setEnabled( true );
          meas_itm2.setEnabled( false );
      }
      if( show_circ ) {
          meas_itm3.setEnabled( false );
          meas_itm4.setEnabled( true );
      }
      else {
          meas_itm3.setEnabled( true );
          meas_itm4.setEnabled( false );
      }
      // A new measurement can only start when none is in progress.
      if( !cent_inp && !resol_inp && !spacing_inp && !circ_inp ) {
          meas_itm5.setEnabled( true );
          meas_itm6.setEnabled( true );
          meas_itm7.setEnabled( true );
          meas_itm8.setEnabled( true );
      }
      else {
          meas_itm5.setEnabled( false );
          meas_itm6.setEnabled( false );
          meas_itm7.setEnabled( false );
          meas_itm8.setEnabled( false );
      }

      if( circle_fitted  )
          meas_itm9.setEnabled( true );
      else
          meas_itm9.setEnabled( false );
                
    }

/**
 * To clear measure flags.
 */
    private void clear_meas_flags() {
        cent_inp = false;
        resol_inp = false;
        spacing_inp = false;
        circ_inp = false;
        circ_completed = false;

    }

    private void get_resol_values() {
       double rval;
       String str = txt2.getText();             
       rval = JidUtils.dval( str, 0.0 );
       if( rval > 0. ) {
          resol[0] = rval;
       }
       else {
          txt2.setText(JidUtils.fstr(resol[0],2));
       }
       str = txt3.getText();             
       rval = JidUtils.dval( str, 0.0 );
       if( rval > 0. ) {
          resol[1] = rval;
       }
       else {
          txt3.setText(JidUtils.fstr(resol[1],2));
       }
       str = txt4.getText();             
       rval = JidUtils.dval( str, 0.0 );
       if( rval > 0. ) {
          resol[2] = rval;
       }
       else {
          txt4.setText(JidUtils.fstr(resol[2],2));
       }
       str = txt5.getText();             
       rval = JidUtils.dval( str, 0.0 );
       if( rval > 0. ) {
          resol[3] = rval;
       }
       else {
          txt5.setText(JidUtils.fstr(resol[3],2));
       }
    }

    private void spacing_order() {
       String str = txt6.getText();
       int ival = JidUtils.intval( str, 0 );
       if( ival < 1 ) {
          norder  = 1;
          txt6.setText("1");
       }
       else {
          norder = ival;
       }
    }
        
    /**
     * Circles are erased before they are redrawn so repeated calls do not stack duplicates under
     * the same id.
     */
    private void show_circles() {
/* removes existing circles if shown */
       if( show_circ ) erase_circles();

/* get detector distance to allow measurements */
       if( !dist_wave_ok() ) {
          show_circ = false;
          return;
       }

/* Get resolutions from boxes */
       get_resol_values(); 

       // Unentered box edits are read first, then the detector values are reloaded, so the circles
       // use both.
       get_current_detpars();

       // set the resolution circles from lowest (outer)
       MelreNixData imgd = img_obj.getImageData();
       showResolutionCircles( img_obj, x_cen, y_cen, distance, wavelength, tilt, 
                        imgd.pixsiz_x, imgd.pixsiz_y, 4, resol, rescirc_colr );
       show_circ = true;
    }

/* remove all resolution circles  */
    private void erase_circles() {

       eraseResolutionCircles( img_obj );
       show_circ = false;
    }

    /**
     * Removes the click marks, circle points and fitted circle, but not the resolution circles or
     * the centre mark.
     */
    private void del_temp_symbols() {
//       delete all symbols added for various actions
//          spot resolution and cell spacing spots
       img_obj.deleteSymbols( 1000113 );
       img_obj.deleteSymbols( 1000114 );
//          circle points
       img_obj.deleteSymbols( 1000500 );
//          fitted circle
       img_obj.deleteVector( 1000115 );
       img_obj.deleteSymbols( 1000115 );

    }

/* fit circle to selected points */
    private void fit_circle() {
       JidXY xyd = new JidXY( 0., 0. );
       JidXY xyf = new JidXY( 0., 0. );
       JidCircle crc;
       
       // Points go to mm around the current centre so they are in the units fitCircle expects.
       // Because the conversion is linear, the screen position of the fitted centre is the same
       // whatever centre is used.
       double[] x = new double[ncirc_spots];
       double[] y = new double[ncirc_spots];

       get_current_detpars();
       MelreNixData imgd = img_obj.getImageData();
       Circ_symbol csym;
       for( int i = 0; i < ncirc_spots; i++ ) {
          csym = circ_spots.elementAt(i);
          xyd = new JidXY( csym.xpix, csym.ypix );
          xyf = rastomm( xyd, x_cen, y_cen, imgd.pixsiz_x, imgd.pixsiz_y );
          x[i] = xyf.x;
          y[i] = xyf.y;
       }

       crc = fitCircle( img_obj, ncirc_spots, x, y, x_cen, y_cen, 
                        imgd.pixsiz_x, imgd.pixsiz_y, fit_circ_colr );
       // A failed fit (e.g. points on a line) leaves the state as it was.
       if( crc == null ) return;
       circle_fitted = true;
               
// centre co-ords in screen pixels
       xyf.x = crc.xcen;
       xyf.y = crc.ycen;
       xyd = mmtoras( xyf, x_cen, y_cen, imgd.pixsiz_x, imgd.pixsiz_y );
       fit_circ_xcen = xyd.x;
       fit_circ_ycen = xyd.y;
       
       String str = "Centre from circle = "+
                       JidUtils.fstr( fit_circ_xcen, 1 )+", "+
                       JidUtils.fstr( fit_circ_ycen, 1 )+"\n";
       output_text.append(str);

       // Marking the selection complete switches the buttons to Done and removes the Add/Delete
       // menu.
       circ_completed = true;
       instruction.setText(" ");
       set_menu_bar();
       set_panel_buttons();
       set_meas_menu_states();
    }

/* verify and display wavelength and distance  */
    private boolean dist_wave_ok() {
// check for setting of detector distance and wavelength, as they are now
       get_current_detpars();
       String str = "Distance = "+JidUtils.fstr( distance, 2 )+"\n";
       output_text.append(str);
       str = "Wavelength = "+JidUtils.fstr( wavelength, 3 )+"\n";
       output_text.append(str);
       // Both values are printed either way.
       if( distance <= 0. || wavelength <= 0. ) {
          str = "**Error** Distance/wavelength not set\n";
          output_text.append(str);
          return false;
       }
       return true;
    }

/* DetPars methods. */

    static class DetPars {
       /**
        * d-mat columns are the detector x axis, y axis and origin vector in the lab frame.
        */
       Jid3x3 dmat;      // d-mat transformation matrix, detector to real space
       Jid3x3 ddinv;     // inverse of d-mat, for projection to detector
       JidVec dnorm;     // detector normal vector
       /**
        * Unit beam vector (-1, 0, 0). Reciprocal vectors are formed as s0 + s.
        */
       JidVec s0;        // beam vector s0
    }

    /**
     * Builds the detector geometry for a distance and a tilt in degrees. Only the rotation about
     * the z axis (tau3 = dtilt) is ever non-zero, so t1 and t2 are identity matrices.
     */
    private static DetPars get_det_pars ( double c_to_d, double dtilt ) {
/* static method to return detector parameters of importance for other methods  */

       DetPars detp = new DetPars();
 
       double[] detector_rot1 = { 1., 0., 0. };
       double[] detector_rot2 = { 0., 1., 0. };
       double[] detector_rot3 = { 0., 0., 1. };
       double[] detector_axis1 = { 0., 1., 0. };        
       double[] detector_axis2 = { 0., 0., 1. };
       double[] beam_vector = { -1, 0., 0. };           

       double dg2rd = Math.PI/180.;
       double x_c = 0., y_c = 0.;
       double[] dx = new double[3];
       double[] dy = new double[3];
       double[] d0 = new double[3];

       double[][] dd = new double[3][3];

       double tau1 = 0., tau2 = 0., tau3 = dtilt;
       JidVec dgds = new JidVec( c_to_d, x_c, y_c );
       JidVec po = new JidVec( c_to_d, 0., 0. );
 
//       get object vectors for rotation axes 
       JidVec v3 = new JidVec( detector_rot3 );
       JidVec v2 = new JidVec( detector_rot2 );
       JidVec v1 = new JidVec( detector_rot1 );

// get rotations
       Jid3x3 t3 = JidUtils.rotationMatrix( tau3*dg2rd, v3 );
       Jid3x3 t2 = JidUtils.rotationMatrix( tau2*dg2rd, v2 );
       Jid3x3 t1 = JidUtils.rotationMatrix( tau1*dg2rd, v1 );
 
      // The product order is t3·t2·t1, so rotations about x, then y, then z are applied to the
      // vectors in that sequence.
      Jid3x3 t21 = JidUtils.multiplyMatrices( t2, t1 );
      Jid3x3 tau321 = JidUtils.multiplyMatrices( t3, t21 );
      Jid3x3 tau32 = JidUtils.multiplyMatrices( t3, t2 );
 
// get initial vectors for detector axes
       JidVec d1 = new JidVec( detector_axis1 );
       JidVec d2 = new JidVec( detector_axis2 );
       JidVec dxx = JidUtils.multMatrixVector( tau321, d1 );
       JidVec dyy = JidUtils.multMatrixVector( tau321, d2 );
       // dnorm is (c_to_d, 0, 0) rotated, so its length is the crystal-to-detector distance. The
       // projection relies on this length to land points at that distance.
       detp.dnorm = JidUtils.multMatrixVector( tau32, po );
       JidVec d00 = JidUtils.multMatrixVector( tau321, dgds );

// new detector to real space matrix d-mat from rotated vectors
       dxx.getVectorArray( dx );
       dyy.getVectorArray( dy );
       d00.getVectorArray( d0 );

       // The columns of d-mat are the rotated detector x axis, the y axis and the origin vector. A
       // detector point (x, y, 1) therefore maps to x·dx + y·dy + d0 in the lab frame.
       for( int i = 0; i < 3; i++ ) {
          dd[i][0] = dx[i];
          dd[i][1] = dy[i];
          dd[i][2] = d0[i];
       }


       detp.dmat = new Jid3x3( dd );
       // A distance of 0 makes the origin column zero and the d-mat singular. Callers check
       // distance through dist_wave_ok before any drawing or measuring.
       detp.ddinv = detp.dmat.inverse();
       // This beam vector has unit length, so reciprocal vectors come out in units of 1/wavelength
       // until they are rescaled.
       detp.s0 = new JidVec( beam_vector );

       return detp;
    }


//    Function to get coordinates on a detector given a triplet of coordinates  */
//    in a reciprocal lattice, as measured from the direct beam spot.  */
//    This function gets the detector x,y in detector units, where the co-ordinates */
//    of the origin are in mm on the real detector. */
//    Returns null if the x component of the reciprocal lattice vector is */
//    positive or if the projected point lies behind the detector plane. */
//    Inputs and constants : */
//
//    IN  Name           Type        Description */
//   -------------------------------------------------------------------------- */
//     xr[3]             double      Array containing x/y/z of reciprocal lattice point */
//     ctod              double      Crystal to detector distance */
//     s0                JidVec       Beam direction defined in real space coords  */
//     ddinv             Jid3x3       Inverse of d-mat matrix, for proj. to detector  */
//     dn                JidVec       Detector normal vector  */
//  */
// returned coords in mm */
    private static JidXY reciprocalLatticeToDetector ( double[] xr, double ctod, 
                                    JidVec s0, Jid3x3 ddinv, JidVec dn ) {

       double[] vdc = new double[3];

       JidVec xrv = new JidVec( xr );
//     scalar product of reciprocal lattice point and detector normal 
       double scv1 = JidUtils.vectorDotProduct( xrv, dn );

//     return null if coords of vector is in upper hemisphere 
       if( xr[0] > 0. ) return null;

// else get scalar product of beam direction and true origin distance from detector */
       double rf = (xr[0]*xr[0]+xr[1]*xr[1]+xr[2]*xr[2])/(2.*xr[0]);

   // rf = |xr|²/(2·xr[0]) is the x position of the sphere centred on the x axis that passes
   // through both the origin and xr. Scaling s0 = (-1,0,0) by -rf puts that centre in scs0. For a
   // point on the unit sphere built in showResolutionCircles, rf is -1, e.g. xr = (-0.08, 0.392,
   // 0) gives 0.16/(-0.16) = -1, so scs0 equals s0.
   JidVec scs0 = JidUtils.scaleVector( s0, -rf );
       double scv2 = JidUtils.vectorDotProduct( scs0, dn );

       // scv1 - scv2 is (xr - scs0)·dn, the ray's component along the detector normal. dn has
       // length ctod, so this factor stretches the ray until its projection on the normal is
       // exactly ctod, which puts the point on the detector plane.
       double rmfac = Math.abs( ctod*ctod/(scv1-scv2) );

// then get vector from detector origin to point using this scale factor  */
   JidVec vstor1 = JidUtils.subtractVector( xrv, scs0 );
       // Worked example with no tilt, ctod 100, wavelength 1 and a 2.5 A circle: the ray is (0.92,
       // 0.392, 0), rmfac = 100/0.92 = 108.7, ts = (100, 42.6, 0). The inverse d-mat turns this
       // into (42.6, 0, 1), so the point lies 42.6 mm from the beam on detector x.
       JidVec ts = JidUtils.scaleVector( vstor1, rmfac );
   // The inverse d-mat returns detector x, y in mm plus a third component that is 1 for a point on
   // the detector plane in front of the crystal. A negative third component makes the method
   // return null.
   JidVec vdcc = JidUtils.multMatrixVector( ddinv, ts );
       vdcc.getVectorArray( vdc );

// return null if z is negative, as multiplied vector is on other side of plane
   if( vdc[2] < 0. ) return null;

// return coords of point on detector in mm
       return new JidXY( vdc[0], vdc[1] );
    
    }
//    Function to get a reciprocal lattice vector given a pair of coordinates  */
//    on the detector, as measured from the direct beam spot. */
//    This function takes as input the x,y in detector units, where the co-ordinates */
//    of the origin are in mm on the real detector. */
//    Inputs and constants : */
//    IN  Name           Type        Description */
//   -------------------------------------------------------------------------- */
//     xd                double      Detector x coord on real detector in mm */
//     yd                double      Detector y coord on real detector in mm */
//     s0                JidVec       Beam direction defined in real space coords  */
//     dd                Jid3x3       d-mat matrix, detector to real space  */
//     dst2              double      Squared scale length; no rescaling if not above 1.e-4  */
  private static JidVec detectorToReciprocalLattice ( double xd, double yd, 
                                                 JidVec s0, Jid3x3 dd, 
                                                 double dst2 ) {

       double[] vdco = new double[3];
       double[] ss = new double[3];

       vdco[0] = xd;
       vdco[1] = yd;
       vdco[2] = 1.;

// get r-dstar co-ordinates of point on detector plane

       JidVec vdc = new JidVec( vdco );
   // The d-mat columns are the detector x axis, the y axis and the origin vector, so (xd, yd, 1)
   // maps to the lab position of the pixel. Normalising it gives the unit scattered direction s.
   JidVec s = JidUtils.multMatrixVector( dd, vdc );
   s = JidUtils.normaliseVector( s );
       // Adding s0 = (-1,0,0) gives a vector on the unit Ewald sphere with length 2·sin(theta),
       // which equals wavelength/d. For a spot 42.6 mm out at 100 mm, s = (0.92, 0.392, 0), xr =
       // (-0.08, 0.392, 0) and |xr| = 0.4.
       JidVec xr = JidUtils.addVector( s0, s ); 
       // Every call in this class passes dst2 = 0, so xr is returned unscaled, in units of
       // 1/wavelength.
       if( dst2 > 1.e-4 ) {
     double r = JidUtils.vectorMagnitude( s );
         s.getVectorArray( ss );
         double th = 0.5*Math.acos( ss[2]/r );
         double rsc = Math.sqrt( dst2 )/(2.*Math.sin(th));
         xr = JidUtils.scaleVector( xr, rsc );
       }

// return the reciprocal lattice vector
       return xr;
       
    }
// transformation of co-ordinate systems
// from millimetre co-ord (origin assumed centre of detector)
// to arbitrary screen co-ords given supplied centre and pixel size
    private static JidXY mmtoras( JidXY xy, double x_cen, double y_cen, 
                                  double pixsiz_x, double pixsiz_y ) {
// returns screen co-ords
       return new JidXY( x_cen+xy.x/pixsiz_x, y_cen+xy.y/pixsiz_y );    

    }

// from arbitrary screen pixels 
// to millimetres from assumed detector centre
    private static JidXY rastomm( JidXY xy, double x_cen, double y_cen, 
                                  double pixsiz_x, double pixsiz_y ) {
// returns in millimetres with centre as origin
       return new JidXY( (xy.x-x_cen)*pixsiz_x, (xy.y-y_cen)*pixsiz_y );    

    }

/* Sort out various device or file header data. */
    private double get_gda_distance() {
       try {
          return  camera.getDetectorDistance();
       }
       catch( DeviceException e ) {
          // A device error reads as distance 0, which makes dist_wave_ok refuse to draw or
          // measure.
          return 0.;
       }
    }

    private double get_gda_wavelength() {
       return beampars.getWavelength();
    }

    private double get_gda_tilt() {
// no tilt source, always zero
       return 0.; 
    }

    private double get_gda_xcen() {
       return beampars.getBeamX();
    }

    private double get_gda_ycen() {
       return beampars.getBeamY();
    }

    private void set_gda_centre() {
//    beam centre is not written back
    }

// either image header metadata, gda values, or stored in this object
    private void get_current_detpars() {
//    Use metadata, gda info or stored values
       if( header_data ) {
           distance = img_head.detector_distance;
           tilt = img_head.detector_tilt;
           wavelength = img_head.wavelength;
           // With header data, a centre measured on the image takes precedence over the header
           // centre.
           if( !centre_measured ) {
              x_cen = img_head.ax1_cen;
              y_cen = img_head.ax2_cen;
           }
       }
       else {
           // A centre measured on this image survives reloads of the detector values unless
           // gda_centre_set is true. The distance, wavelength and tilt are always refreshed from
           // the current source.
           if( !centre_measured || gda_centre_set ) {
              x_cen = get_gda_xcen();
              y_cen = get_gda_ycen();
           }
           distance = get_gda_distance();
           wavelength = get_gda_wavelength();
           tilt = get_gda_tilt();
       }
    }
    
/* marks or unmarks centre in image */
    private void mark_centre( boolean mark ) {

       unmarkImageCentre( img_obj );
       if( mark ) {
//       get beam centre from whatever source
          get_current_detpars();
          markImageCentre( img_obj, x_cen, y_cen, centre_colr );
          cent_marked = true;
       }
       else {
          unmarkImageCentre( img_obj );
          cent_marked = false;
       }
    }

    /**
     * One selected circle point, holding its screen pixel position and drawing options.
     */
    class Circ_symbol {
       int xpix, ypix;
       int symbol;
       Color colr;
       int ov;

       Circ_symbol( int x, int y, int s, Color c, int o ) {
          xpix = x;
          ypix = y;
          symbol = s;
          colr = c;
          ov = o;
       }
    }
   
} 
// end of class JidIPDISP
