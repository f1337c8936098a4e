/*
 * Lets the user enter altitude, temperature, QNH and dewpoint, and shows the density altitude that
 * Atmosphere computes from them. The entered values live as text labels of MenuItems in a
 * MenuScreen inside a FocusPanel. readConditions parses those labels into an Atmosphere,
 * recalculate computes the result and writes it back, and showConditions copies an Atmosphere into
 * the labels. Menu actions and the star and -6 keys end in recalculate, and so does pound when
 * saved values exist; recalculate then asks AppConfig for a repaint.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.calrovio.mgui.FocusPanel;
import org.calrovio.mgui.ItemListener;

public
final
class
DensityAltitudeScreen
extends
Screen
implements
ItemListener
{
	private FocusPanel  form;
	private MenuScreen  fields;
	private MenuItem    altitudeField;
	private MenuItem    densityAltField;
	private MenuItem    temperatureField;
	private MenuItem    pressureField;
	private MenuItem    dewpointField;
	private AppConfig   app;
	private GpsReader   gps;
	/**
	 * Working values that recalculate reads into; savedSettings holds the values last loaded from
	 * or stored to AppConfig, and the pound key restores them.
	 */
	private Atmosphere  settings;
	private Atmosphere  savedSettings;
	
	public DensityAltitudeScreen(final GpsReader gps)
	{
		this.app           = AppConfig.getInstance();
		this.settings      = new Atmosphere();
		this.form          = new FocusPanel();
		this.form.setX(0);
		this.form.setY(0);
		this.fields        = new MenuScreen();
		this.gps           = gps;
		
		
		
		// Captions and values alternate, so each value item sits under its caption. Only the four
		// input values get type 3 and input mode 2; the result item is left as display text.
		this.fields.addItem(new MenuItem("Densityaltitude Ft"));
		this.densityAltField = new MenuItem("xxx");
		this.fields.addItem(this.densityAltField);
		this.fields.addItem(new MenuItem("Altitude Ft"));
		this.altitudeField = new MenuItem("0");
		this.altitudeField.type = 3;
		this.altitudeField.setInputMode(2);
		this.fields.addItem(this.altitudeField);
		this.fields.addItem(new MenuItem("Temperature C"));
		this.temperatureField = new MenuItem("15");
		this.temperatureField.type = 3;
		this.temperatureField.setInputMode(2);
		this.fields.addItem(this.temperatureField);
		this.fields.addItem(new MenuItem("QNH hpa"));
		this.pressureField = new MenuItem("1013");
		this.pressureField.type = 3;
		this.pressureField.setInputMode(2);
		this.fields.addItem(this.pressureField);
		this.fields.addItem(new MenuItem("Dewpoint C"));
		this.dewpointField = new MenuItem("0");
		this.dewpointField.type = 3;
		this.dewpointField.setInputMode(2);
		this.fields.addItem(this.dewpointField);
		this.fields.setOwner(this);		
		this.form.addWidget(fields);
		
		if (this.app.getAtmosphere()!=null)
		{
			System.out.println("reading da: " + this.app.getAtmosphere().pressure);
			savedSettings = this.app.getAtmosphere();
			// settings starts as a copy of the saved values, so recalculations leave those alone.
			settings = savedSettings.withAltitude((int) savedSettings.altitude);
			showConditions(savedSettings);
		}
		
		this.recalculate();
	}

	protected final void paintContent(final Graphics g)
	{
		if (this.ready)
		{
			form.setWidth(width);
			// Leaves 40 pixels below the form. Layout runs only on a paint where ready is set, and
			// that paint clears the flag.
			form.setHeight(height - 40);
			form.layout();
			ready = false;
		}
		
		g.setColor(app.colors.background);
		g.setFont(app.colors.font);
		g.fillRect(0,0,width,height);
		
		g.setColor(app.colors.foreground);
		form.paint(g);
		resetClip(g);
	}
	
	private static int readField(final MenuItem item)
	{
		try
		{
			// The label text is the value, so "15" parses to 15, while "12.5" or an empty label
			// throws NumberFormatException.
			return Integer.parseInt(item.getLabel());
		}
		catch(NullPointerException e)
		{
			throw new NumberFormatException("Value = null");
		}
	}
	
	private static void writeField(final MenuItem f, final int value)
	{
		f.setLabel(Integer.toString(value));
	}
	
	private Atmosphere readConditions(final Atmosphere out)
	{
		try
		{
			// Fields are assigned in order, so when a later field fails, the earlier ones have
			// already been written into out.
			out.altitude    = readField(altitudeField);
			out.temperature = readField(temperatureField);
			out.humidity   = readField(dewpointField);
			out.pressure    = readField(pressureField);
			
			return out;
		}
		catch(Exception e)
		{
			throw new NumberFormatException(e.getMessage());
		}
	}
	
	private void showConditions(final Atmosphere conditions)
	{
		writeField(altitudeField,(int) conditions.altitude);
		writeField(temperatureField,conditions.temperature);
		writeField(dewpointField,conditions.humidity);
		writeField(pressureField,(int) conditions.pressure);
	}
	
	private void recalculate()
	{
		try
		{
			this.readConditions(settings);
			this.settings.computeDensityAltitude();
			
			// A NaN result is sent to the catch and shown as "???". Casting NaN to int would yield
			// 0.
			if (Double.isNaN(settings.densityAltitude))
			{
				throw new Exception("Result is NaN");
			}
			
			writeField(densityAltField,(int) settings.densityAltitude);
		}
		catch(Exception e)
		{
			densityAltField.setLabel("???");
		}
		
		app.requestRepaint();
	}
	
	public final void onAction(final Widget w,
	                               final int    action)
	{
		if (w==fields && action == 4)
		{
			try
			{
				savedSettings = readConditions(new Atmosphere());
				app.setAtmosphere(savedSettings);
				app.saveConfig();
			}
			catch(NumberFormatException e)
			{
				// Not a number: nothing is saved, and recalculate shows "???".
			}
		}
		
		this.recalculate();
	}

	public final boolean handleKey(final int keyCode)
	{
		if (form.handleKey(keyCode)) return true;
		
		switch(keyCode)
		{
			case Canvas.KEY_POUND:
			{
				if (this.savedSettings != null)
				{
					showConditions(savedSettings);
					recalculate();
				}
				break;
			}
			
			case -6:
			case Canvas.KEY_STAR:
			{
				try
				{
				    GpsFix fix = gps.getPosition();
				    // The fix altitude is converted from meters to feet: 500 m gives (int) 1640.42
				    // = 1640.
				    settings = this.savedSettings.withAltitude((int)(fix.altitude * 3.28084F));
				    showConditions(settings);
				}
				catch(Throwable t)
				{
					 // If savedSettings or the fix is null, or reading fails in some other way,
					 // the altitude falls back to "0" and recalculate still runs.
					 altitudeField.setLabel("0");
					 System.out.println("Error: " + t.getMessage());
					 t.printStackTrace();
				}
				recalculate();
				break;
			}
			
			default:
				// Unhandled keys return false so the caller can process them; each matched case
				// returns true.
				return false;
		}
		
		return true;
	}
	
}
