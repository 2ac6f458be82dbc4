/*
 * Shows one round button per seat from the seat cache and colours it from the database. Seats with
 * an open ticket (status 10) take the colour of their area and stay clickable. The others are
 * disabled and turn gray, or, when the per-host option is on, keep the area colour of a ticket
 * with status 20, 22 or 25 from the last 15 minutes. butseatMap ties each button to its seat and
 * is refilled on every build. Messages of type 12 and 13 trigger a recolour and type 5 a full
 * rebuild, both run on the Swing event thread.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import obtenia.dao.DbSelect;
import obtenia.dao.GenCache;
import obtenia.dao.RegistryBean;
import obtenia.dao.RegistryFactory;
import obtenia.dao.SeatBean;
import obtenia.msg.MessageListener;
import obtenia.util.GuiUtils;
import obtenia.util.Helper;
import obtenia.util.I18n;

import org.zallalix.JRoundButton;
import org.zallalix.WrapLayout;

public class SeatsPanel extends JPanel implements ActionListener,MessageListener {

	private static Logger log = Logger.getLogger(SeatsPanel.class.getName());
	/**
	 * Window in minutes for the paid-seat query; it is multiplied by 60 and compared with the age
	 * of ticket_cepoch in seconds, so 15 gives 900.
	 */
	private static int SHOW_LAST_PAID_MIN=15; // ultimi conti pagati
	/**
	 * Reloaded from the registry each time the toolbar is built and flipped by the checkbox; the
	 * recolour reads it to decide whether the paid-seat query runs at all.
	 */
	public boolean show_stus_paid=false;

	private JPanel jPanel_seats = null;
	private JScrollPane jScrollPane = null;
	/**
	 * Button-to-seat map, cleared and refilled by buildSeats; the recolour and the click handler
	 * find seats only through it.
	 */
	HashMap<JRoundButton,SeatBean> butseatMap=new HashMap<JRoundButton,SeatBean>();
	/**
	 * Created on the first seat click and reused for every later one.
	 */
	SeatDivideDialog seatDivideDialog=null;

	public SeatsPanel() throws Exception {
		build();
		// Registered after build, so the buttons and the map exist before any message is handled.
		Helper.singleton().receiver.addListener((byte) 12, this);
		Helper.singleton().receiver.addListener((byte) 13, this);
		Helper.singleton().receiver.addListener((byte) 5, this);
	}

	private void build() throws Exception {
		setLayout(new BorderLayout());
		add(buildTools(),BorderLayout.NORTH);
		add(buildSeats(),BorderLayout.CENTER);
	}

	/**
	 * Drops every child and rebuilds toolbar and seats; buildSeats reuses the seat panel and
	 * scroll pane and only regenerates their buttons.
	 */
	public void refreshPanel(){
		log.info("SeatsPanel.refreshPanel");
		try {
			removeAll();
			build();
			// Needed so the layout picks up the new children after removeAll.
			revalidate();
		} catch (Exception e) {log.log(Level.SEVERE,"failure",e);}
	}
	
	public JComponent buildTools() throws Exception {
		JPanel jPanel_basebut = new JPanel();
		jPanel_basebut.setLayout(new WrapLayout(WrapLayout.LEFT,4,5));

		JRoundButton jButton__1 = new JRoundButton(I18n.s("Tavoli"),null,2);
		jButton__1.setButColor(ColorHelper.BGTOOL);
		jButton__1.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){
			MainFrame.the().showSeatsDialog();
		}});
		jPanel_basebut.add(jButton__1);
		
		JRoundButton jButton__3 = new JRoundButton(I18n.s("Refresh"),null,2);
		jButton__3.setButColor(ColorHelper.BGTOOL);
		jButton__3.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){
			refreshPanel();
		}});
		jPanel_basebut.add(jButton__3);

		// The key includes the host name, so each workstation keeps its own show-paid choice.
		String showstusName="seats.showpaid."+Helper.singleton().obteniaCfg.getHostName()+".onoff";
		if(Helper.singleton().obteniaCfg.isRegProperty(showstusName)){show_stus_paid=true;}else{show_stus_paid=false;}
		JCheckBox jCheckBox=new JCheckBox("mostra gli ultimi pagati",show_stus_paid);
		jCheckBox.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){
			// The field is flipped rather than read from the checkbox; both start from the same
			// registry value, so they stay in step while only this handler changes them.
			show_stus_paid=!show_stus_paid;
			try {
				String showstusName="seats.showpaid."+Helper.singleton().obteniaCfg.getHostName()+".onoff";
				RegistryBean regbean=Helper.singleton().obteniaCfg.getRegBeanXorNew(showstusName);
				if(show_stus_paid){regbean.setRegValue("on");}else{regbean.setRegValue("off");}
				// A failed write is only logged; the recolour below still uses the new in-memory
				// value.
				RegistryFactory.writeRegistry(regbean);
			} catch (Exception e1) {log.log(Level.SEVERE,"failure",e1);}
			ricolora_bottoni_tavoli();
		}});
		jPanel_basebut.add(jCheckBox);
		
			// The closing button is only added when the configuration reports registration 8.
			if(Helper.singleton().obteniaCfg.hasRegistrationFor(8)){
				JRoundButton jButton__5 = new JRoundButton(I18n.s("Chiusura"),null,2);
				jButton__5.setButColor(ColorHelper.BGLIGHTGRAY);
				jButton__5.addActionListener(new ActionListener(){public void actionPerformed(ActionEvent e){
					// Any answer other than Yes, including No, Cancel or closing the prompt,
					// returns without closing.
					if (JOptionPane.showConfirmDialog(null,I18n.s("Chiusura giornaliera della cassa fiscale?")) !=  JOptionPane.YES_OPTION ) {return;}
					MainFrame.the().chiusura_giornaliera_cassa_fiscale();
				}});
				jPanel_basebut.add(jButton__5);
			}
		
		return jPanel_basebut;
	}

	public JComponent buildSeats() throws Exception {
		// The panel and scroll pane are made once; later calls only empty the panel, so the resize
		// listener is never added twice.
		if(jPanel_seats==null){
			jPanel_seats=new JPanel();
			jPanel_seats.setLayout(new WrapLayout());
			jScrollPane = new JScrollPane(jPanel_seats);
			// bidirectional scroll: viewport with a none default size
			jScrollPane.addComponentListener(new ComponentAdapter() {
				public void componentResized(ComponentEvent e) {
					JScrollPane scroller = (JScrollPane) e.getComponent();
					JViewport viewport = scroller.getViewport();
					Dimension viewportSize = viewport.getSize();
					// Forcing the view to the viewport's size on every resize makes the wrap
					// layout break rows at the visible width.
					viewport.getView().setSize(viewportSize);
				}});
		}else{
			jPanel_seats.removeAll();
		}

		// gen buttons
			Integer keys[] = GenCache.singleton().seatKeys();
			// Cleared so that buttons removed from the panel are no longer looked up or
			// recoloured.
			butseatMap.clear();
			for (int i = 0; i < keys.length; i++) {
				SeatBean seatbean=GenCache.singleton().seatData(keys[i]);
				JRoundButton jb = new JRoundButton(seatbean.getSeatDesc(),null,1);
				jb.addActionListener(this);
				jPanel_seats.add(jb);
				butseatMap.put(jb, seatbean);
			}
			// Fresh buttons get the current ticket state before the panel is returned.
			ricolora_bottoni_tavoli(); // bg color in mapping
		
		return jScrollPane;
	}

	private void ricolora_bottoni_tavoli(){
		// tutto basato su manageMessage e su lista tavoli, cioe usa la situazione reale
			try {
				log.fine("ricolora_bottoni_tavoli show_stus_paid="+show_stus_paid);
				// Both maps are keyed by seat description, not seat key, because tickets hold the
				// seat as text in t_seat.
				HashMap<String,Integer> stopay_seats=tavole_da_pagare();
				HashMap<String,Integer> paid_seats=new HashMap<String,Integer>();
				if(show_stus_paid){paid_seats=tavole_ultime_pagate();}

				Integer keys[] = GenCache.singleton().seatKeys();
				for(Iterator<JRoundButton> it=butseatMap.keySet().iterator();it.hasNext();){
					JRoundButton jb=it.next();
					SeatBean seatbean=butseatMap.get(jb);
					// Buttons whose seat key has left the cache since the last build are skipped
					// and keep their previous look.
					Integer bean_in_keyarray=in_seat_array(keys,seatbean.getSeatKey());
					 if(bean_in_keyarray==null){continue;}
					Integer area=stopay_seats.get(seatbean.getSeatDesc());
					// No open ticket: the seat is disabled, gray unless a recent paid ticket
					// supplies an area colour.
					if(area==null){
						Integer pagarea=paid_seats.get(seatbean.getSeatDesc()); // se esiste restituisce l'area del conto pagato
						if(pagarea==null){
							jb.setButColor(ColorHelper.BGLIGHTGRAY);
						}else{
							jb.setButColor(ColorHelper.getBgColor(pagarea.intValue())); // show last color
						}
						jb.setEnabled(false);
					}else{
						jb.setButColor(ColorHelper.getBgColor(area.intValue()));
						jb.setEnabled(true);
					}
				}
			} catch (Exception e) {log.log(Level.SEVERE,"failure",e);}
	}
	/**
	 * Linear scan returning the matching key or null; equals is used because == on Integer
	 * compares identity and fails outside the small cached range.
	 */
	private Integer in_seat_array(Integer keys[],Integer key){
		for (int i = 0; i < keys.length; i++) {
			if(keys[i].equals(key)){return keys[i];}
		}
		return null;
	}

	// events
		public void actionPerformed(ActionEvent e) {
			try{
				// Looks the seat up by the clicked button; the dialog is created lazily with the
				// main frame as owner.
				final SeatBean sb=butseatMap.get(e.getSource());
				if(butseatMap!=null){
					if(seatDivideDialog==null){seatDivideDialog=new SeatDivideDialog(MainFrame.the());}
					seatDivideDialog.dialog_seat_da_dividere(sb);
				}
			}catch (Exception ecc) {GuiUtils.showException(this,ecc);}
		}

		byte last_msgtype=0;
		public void manageMessage(byte msgtype,String msg_dst,String comanda){
			last_msgtype=msgtype;
			final byte this_msgtype=msgtype;
			// The runnable uses the value passed to this call when it runs on the Swing event
			// thread. Type 5 rebuilds the whole panel; any other type only
			// recolours the existing buttons.
			SwingUtilities.invokeLater(new Runnable() {public void run() {
				if(this_msgtype==5){refreshPanel();return;}
				ricolora_bottoni_tavoli();
			}});
		};

		private HashMap<String,Integer> tavole_da_pagare() throws Exception{
			// Rows come newest ticket first and, within a ticket, by ascending area; only the
			// first row per seat is kept, so a seat whose newest open ticket has items in areas 3
			// and 1 maps to 1.
			String cmd="select * from ticket,ticketitem"
			+" where ticket_key=item_ticket and ticket_stus=10"
			+" and t_seat is not null and t_seat<>''"
			+" order by ticket_cepoch desc,item_area"
			;

		    DbSelect dbselect=new DbSelect(cmd);
		    HashMap<String,Integer> seatarea=new HashMap<String,Integer>();
		    try {
		    while(dbselect.rs.next()){
		    	String seatdesc=dbselect.rs.getString("t_seat");
		    	int area=dbselect.rs.getInt("item_area");
		    	Integer check=seatarea.get(seatdesc);
		    	// Later rows for a seat already seen are ignored, which keeps the newest ticket's
		    	// lowest area.
		    	if(check==null){seatarea.put(seatdesc, area);}
		    }
		    } finally {
		    // Closed in finally so the result set is released even when reading a row throws.
		    dbselect.close();
		    }
		    return seatarea;
		}

		
		// mostra i tavoli ultimi pagati con il colore dell'area
		private HashMap<String,Integer> tavole_ultime_pagate() throws Exception{
			// Seconds since the epoch, matching ticket_cepoch, since the query subtracts one from
			// the other directly.
			long now=System.currentTimeMillis()/1000;
			String cmd="select * from ticket,ticketitem"
			+" where ticket_key=item_ticket"
			+" and ticket_stus in (20,22,25)"
			+" and t_seat is not null and t_seat<>''"
			+" and "+now+"-ticket_cepoch<"+(SHOW_LAST_PAID_MIN*60)
			;
			cmd=cmd+" order by ticket_cepoch desc,item_area";

		    DbSelect dbselect=new DbSelect(cmd);
		    HashMap<String,Integer> seatarea=new HashMap<String,Integer>();
		    try {
		    while(dbselect.rs.next()){
		    	String seatdesc=dbselect.rs.getString("t_seat");
		    	int area=dbselect.rs.getInt("item_area");
		    	Integer check=seatarea.get(seatdesc);
		    	if(check==null){seatarea.put(seatdesc, area);}
			}
		    } finally {
		    dbselect.close();
		    }
		    return seatarea;
		}


}
