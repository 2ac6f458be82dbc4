/*
 * Runs a modal ticket-search dialog. Combo boxes and text fields along the top build a SQL filter
 * over the ticket table, and the matching ticket keys are kept in ticklist. The center grid shows
 * those keys four at a time as CashingResultPanel instances. Filter choices are read from the
 * database only while the dialog is built, so later values appear only in a new dialog.
 * query_and_reload rebuilds ticklist and returns to the first page, the page buttons move through
 * ticklist without querying again, and every button goes through actionPerformed, which reports
 * any failure through GuiUtils.showException.
 */
package obtenia.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

import obtenia.biz.AuthAndAcl;
import obtenia.dao.CustomerBean;
import obtenia.dao.CustomerFactory;
import obtenia.dao.DbSelect;
import obtenia.dao.DbUtils;
import obtenia.dao.SeatBean;
import obtenia.dao.SeatFactory;
import obtenia.dao.UserBean;
import obtenia.dao.UserFactory;
import obtenia.dao.WaiterBean;
import obtenia.dao.WaiterFactory;
import obtenia.util.GuiUtils;
import obtenia.util.Helper;
import obtenia.util.I18n;

import org.zallalix.JRoundButton;
import org.zallalix.WrapLayout;

@SuppressWarnings("serial")
public class CashingDialogSwing extends JDialog implements ActionListener {
	private static final Logger log = Logger.getLogger(CashingDialogSwing.class.getName());
	private static final boolean isMODAL = true;

	JPanel selectPanel;
	JPanel centerPanel;
	JPanel bottomPanel;
	/**
	 * Filter combos keyed by the WAITER, SEAT, CUSTOMER, PC and STATUS_ID constants; the operator
	 * combo is held apart in jComboUsers, so any code that resets the filters must reset both.
	 */
	HashMap<String, JComboBox> jCombo_map;
	/**
	 * Ticket keys from the last query, newest first, read by show_ticklist in slices of
	 * TICKET_VISUALIZZATI.
	 */
	List<Integer> ticklist;
	/**
	 * Zero-based page into ticklist; page 1 shows indices 4 to 7.
	 */
	int page = 0;

	/**
	 * ALL is the first entry of every filter combo and means no filter on that column.
	 */
	public static final String
		WAITER="Waiter", SEAT="Seat", CUSTOMER="Customer", PC="PC", STATUS_ID="Status", ALL="---";

	public static final int TICKET_VISUALIZZATI = 4;

    JTextField jTextSearch;
    JTextField jTextData;
    JComboBox jComboUsers = null;
    /**
     * Row index of this machine's hostname among the queried hosts, or -1 if absent; set by
     * retriveHosts and read right after by addHostname.
     */
    int preferred_host_idx = -1;

    JButton jButtonSearch;
    JButton jButtonReset;
    JButton jButtonParked;
    JRoundButton jButtonCancel;
    JRoundButton jButtonBack;
    JRoundButton jButtonForward;

	SimpleDateFormat sdf_db_ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.0");


	/**
	 * Builds every component and fills the filter lists from the database, then packs and centers
	 * the dialog on screen; no tickets are loaded until dialog_search_cashing or a button runs a
	 * query.
	 */
	public CashingDialogSwing(final JFrame frame) throws Exception {
		super(frame, isMODAL);
		build();
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * Queries first because the dialog is modal and setVisible blocks until it is hidden.
	 */
	public void dialog_search_cashing() throws Exception {
		query_and_reload();
        setVisible(true);
	}

	private void build() throws Exception {
		setTitle(I18n.s("Cerca ticket"));
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		getContentPane().setLayout(new BorderLayout());
		buildSelectPanel();
		buildCenterPanel();
		buildTools();
		add(selectPanel, BorderLayout.NORTH);
		add(centerPanel, BorderLayout.CENTER);
		add(bottomPanel, BorderLayout.EAST);
		// esc
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put
        	(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        // Escape goes through jButtonCancel, so it hides the dialog exactly as the Chiudi button
        // does.
        getRootPane().getActionMap().put("escape", new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                       jButtonCancel.doClick();
                }
        });
	}

	private void buildSelectPanel() throws Exception {
		selectPanel = new JPanel();
		selectPanel.setLayout(new WrapLayout(FlowLayout.CENTER, 8, 5));
		
		jCombo_map = new HashMap<String, JComboBox>();
		addHostname();
		addUsers();
		addPaymentstus();
		
		// The new-line marker forces a break in the wrapped row, giving host, operator and status
		// on one line, the other filters on the next and the buttons last.
		selectPanel.add(WrapLayout.getNewLineButton());
		
		addSeat();
		addWaiter();
		addCustumer();
		selectPanel.add(new JLabel(I18n.s("Data")));
		jTextData = new JTextField("",8);
		selectPanel.add(jTextData);
        selectPanel.add(new JLabel(I18n.s("Nr o desc")));
        jTextSearch = new JTextField("",15);
        selectPanel.add(jTextSearch);
        selectPanel.add(WrapLayout.getNewLineButton());
        addButtons();
	}

	private void buildCenterPanel() {
		// Three rows by two columns, but show_ticklist adds at most TICKET_VISUALIZZATI (4)
		// panels, so the last row stays empty.
		centerPanel = new JPanel(new GridLayout(3, 2, 10, 10));
		centerPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		centerPanel.setPreferredSize(new Dimension(900, 520));
	}

	private void addSeat() throws Exception {
		JLabel jLabel = new JLabel(I18n.s("Tavolo"));
		JComboBox jCombo = new JComboBox(retriveSeatElements());
		selectPanel.add(jLabel);
		selectPanel.add(jCombo);
		jCombo_map.put(SEAT, jCombo);
	}

	private void addWaiter() throws Exception {
		JLabel jLabel = new JLabel(I18n.s("Cameriere"));
		JComboBox jCombo = new JComboBox(retriveWaiterElements());
		selectPanel.add(jLabel);
		selectPanel.add(jCombo);
		jCombo_map.put(WAITER, jCombo);
	}

	private void addCustumer() throws Exception {
		JLabel jLabel = new JLabel(I18n.s("Cliente"));
		selectPanel.add(jLabel);
		JComboBox jCombo = new JComboBox(retriveCustomerElements());
		selectPanel.add(jCombo);
		jCombo_map.put(CUSTOMER, jCombo);
	}

	private void addHostname() throws Exception {
		selectPanel.add(new JLabel("PC"));
		JComboBox jCombo = new JComboBox(retriveHosts());
		selectPanel.add(jCombo);
		jCombo_map.put(PC, jCombo);
		// Index 0 of the model is ALL, so the host found at row i sits at i+1; this works only
		// because retriveHosts has just set preferred_host_idx.
		if (preferred_host_idx >= 0) jCombo.setSelectedIndex(preferred_host_idx+1); 
	}

	private void addUsers() throws Exception {
		selectPanel.add(new JLabel("Operatore"));
		// Operator entries are login ids with ALL first, so the array is one longer than the user
		// list.
		ArrayList list = UserFactory.selectAll();
		String[] arr = new String[list.size() + 1];
		int i = 0;
		arr[i++] = ALL;
		for (Iterator it = list.iterator(); it.hasNext();) {
			UserBean pojo = (UserBean) it.next();
			arr[i++] = pojo.getLoginId();
		}
		jComboUsers = new JComboBox(arr);
		jComboUsers.setSelectedIndex(0);
		selectPanel.add(jComboUsers);
	}

	private void addPaymentstus() throws Exception {
		selectPanel.add(new JLabel("Status"));
		JComboBox jCombo = new JComboBox(retriveStateElements_status());
		selectPanel.add(jCombo);
		jCombo_map.put(STATUS_ID, jCombo);
	}

	/**
	 * The seat, waiter and customer lists hold description strings, which query_and_reload
	 * compares directly with t_seat, t_waiter and t_customer.
	 */
	private DefaultComboBoxModel retriveSeatElements() throws Exception {
		DefaultComboBoxModel suggested_model = new DefaultComboBoxModel();
		suggested_model.addElement(ALL);
		ArrayList<SeatBean> arr = SeatFactory.selectAll();
		for (SeatBean bean : arr) {
			suggested_model.addElement(bean.getSeatDesc());
		}
		return suggested_model;
	}
	
	private DefaultComboBoxModel retriveWaiterElements() throws Exception {
		DefaultComboBoxModel suggested_model = new DefaultComboBoxModel();
		suggested_model.addElement(ALL);
		ArrayList<WaiterBean> arr = WaiterFactory.selectAll();
		for (WaiterBean bean : arr) {
			suggested_model.addElement(bean.getWaiterDesc());
		}
		return suggested_model;
	}

	private DefaultComboBoxModel retriveCustomerElements() throws Exception {
		DefaultComboBoxModel suggested_model = new DefaultComboBoxModel();
		suggested_model.addElement(ALL);
		ArrayList<CustomerBean> arr = CustomerFactory.selectAll();
		for (CustomerBean bean : arr) {
			suggested_model.addElement(bean.getCustomerDesc());
		}
		return suggested_model;
	}
	
	private DefaultComboBoxModel retriveHosts() throws Exception {
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		model.addElement(ALL);
		// Hosts come from tickets already stored, so a machine with no tickets is not offered.
		DbSelect dbSelect = new DbSelect("select distinct t_hostname from ticket where t_hostname is not null order by t_hostname");
		preferred_host_idx = -1;
		int i = 0;
		while (dbSelect.rs.next()) {
			// Marks the row equal to this machine's configured hostname so addHostname can
			// preselect it.
			if (Helper.singleton().obteniaCfg.getHostName().equals(dbSelect.rs.getString("t_hostname"))) {
				preferred_host_idx = i;
			}
			model.addElement(dbSelect.rs.getString("t_hostname"));
			i++;
		}
		dbSelect.close();
		return model;
	}

	private DefaultComboBoxModel retriveStateElements_status() throws Exception {
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		model.addElement(ALL);
		model.addElement("Incassato");
		model.addElement("Da incassare");
		model.addElement("Parcheggiato");
		// The cancelled option is added only when the current user passes the "A" check in
		// AuthAndAcl.
		if (AuthAndAcl.isGuiPermitted(Helper.singleton().getCurrentUserBean(), "A")) {
			model.addElement("-Cancellato-");
		}
		model.addElement("< 0 euro");
		model.addElement("> 100 euro");
		model.addElement("> 200 euro");
		model.addElement("Anomalia Mdg");
		return model;
	}

	private void addButtons() {
		jButtonSearch = new JButton(I18n.s("Cerca"));
		jButtonSearch.addActionListener(this);
		selectPanel.add(jButtonSearch);
		
		jButtonParked = new JButton("Parcheggio");
		jButtonParked.addActionListener(this);
		selectPanel.add(jButtonParked);

		jButtonReset = new JButton("Tutto");
		jButtonReset.addActionListener(this);
		selectPanel.add(jButtonReset);
	}
	
    /**
     * Both page buttons start disabled; query_and_reload decides whether Forward is enabled.
     */
    public JComponent buildTools() throws Exception {
    	bottomPanel=new JPanel();
    	bottomPanel.setLayout(new javax.swing.BoxLayout(bottomPanel, javax.swing.BoxLayout.PAGE_AXIS));

        	jButtonBack = new JRoundButton(I18n.s("Pag. su"), null, 1);
        	jButtonBack.setButColor(ColorHelper.BGDEFAULT);
        	jButtonBack.setEnabled(false);
        	jButtonBack.addActionListener(this);
        	bottomPanel.add(jButtonBack);
        	bottomPanel.add(new JLabel(" "));
        	
            jButtonForward = new JRoundButton(I18n.s("Pag. giu'"), null, 1);
            jButtonForward.setButColor(ColorHelper.BGDEFAULT);
            jButtonForward.addActionListener(this);
            jButtonForward.setEnabled(false);
    		bottomPanel.add(jButtonForward);
        	bottomPanel.add(new JLabel(" "));

            jButtonCancel = new JRoundButton(I18n.s("Chiudi"), null, 1);
            jButtonCancel.setButColor(ColorHelper.BGTOOL);
            jButtonCancel.addActionListener(this);
    		bottomPanel.add(jButtonCancel);
        return bottomPanel;
    }
    
	/**
	 * Exactly one status clause always opens the WHERE, so each later filter can simply be
	 * appended with AND.
	 */
	public void query_and_reload() throws Exception {
		String query = "select ticket_key from ticket ";
		
		String status = (String) jCombo_map.get(STATUS_ID).getSelectedItem();
		// Labels are matched with indexOf, so "-Cancellato-" reaches the Cancellato branch.
		if (status.indexOf("Incassato")!=-1) {
			query += "where ticket_stus in (20,22,25)";
		}
		else if (status.indexOf("Da incassare")!=-1) {
			query += "where ticket_stus=10";
		}
		else if (status.indexOf("Parcheggiato")!=-1) {
			query += "where ticket_stus=5";
		}
		else if (status.indexOf("Cancellato")!=-1) {
			query += "where ticket_stus=90";
		}
		else if (status.indexOf("< 0 euro")!=-1) {
			query += "where ticket_amount<0";
		}
		else if (status.indexOf("> 100 euro")!=-1) {
			query += "where ticket_amount>=10000";
		}
		else if (status.indexOf("> 200 euro")!=-1) {
			query += "where ticket_amount>=20000";
		}
		else if (status.indexOf("Anomalia Mdg")!=-1) {
			// Keeps tickets whose stored amount differs from the sum of sold_price times item_qt
			// over their ticketitem rows.
			query += "where (ticket_amount,ticket_key) not in ( select sum(sold_price*item_qt) as sum_items,item_ticket from ticketitem group by item_ticket )";
		}
		else {
			query += "where ticket_stus<>90";
		}
		
		String table_val;
		table_val= (String) jCombo_map.get(SEAT).getSelectedItem();
		if (! table_val.equals(ALL)) {
			query += " AND t_seat=" + DbUtils.quoteSql(table_val);
		}
		table_val= (String) jCombo_map.get(WAITER).getSelectedItem();
		if (! table_val.equals(ALL)) {
			query += " AND t_waiter=" + DbUtils.quoteSql(table_val);
		}
		table_val= (String) jCombo_map.get(CUSTOMER).getSelectedItem();
		if (! table_val.equals(ALL)) {
			query += " AND t_customer=" + DbUtils.quoteSql(table_val);
		}
		table_val= (String) jCombo_map.get(PC).getSelectedItem();
		if (! table_val.equals(ALL)) {
			query += " AND t_hostname=" + DbUtils.quoteSql(table_val);
		}
		table_val = (String) jComboUsers.getSelectedItem();
		if (! table_val.equals(ALL)) {
			query += " AND t_user=" +  DbUtils.quoteSql(table_val);
		}

		// A non-empty date limits ticket_cepoch to that whole day, as built by
		// parse_date_str_to_sql.
		String atxt = jTextData.getText();
		if (atxt != null && ! atxt.equals("")) {
			query+=" AND " + parse_date_str_to_sql("ticket_cepoch", atxt);
		}
		
		atxt = jTextSearch.getText();
    	if (atxt != null && ! atxt.equals("")) {
    		// A positive integer selects that ticket key, zero or a negative one adds no filter,
    		// and any text that is not an integer matches a case-insensitive substring of an item
    		// description on the ticket.
    		try {
    			int atxt_nr = Integer.parseInt(atxt);
    			if (atxt_nr > 0) {
    				query += " AND ticket_key=" + atxt_nr;
    			}
    		}
    		catch (NumberFormatException x) {
    			query += " AND ticket_key in (select item_ticket from ticketitem where lower(item_artdesc) like "
    				+ DbUtils.quoteSql("%" + atxt + "%").toLowerCase() + ")";
    		}
    	}
    	query = query.concat(" order by ticket_key desc");
    	log.info("query=" + query);
    	DbSelect dbSelect = new DbSelect(query);
    	ticklist = new ArrayList<Integer>();
		while(dbSelect.rs.next()) {
			ticklist.add(dbSelect.rs.getInt("ticket_key"));
		}
		dbSelect.close();
		// Results always restart on page 0, so Back is disabled and Forward is enabled only with
		// more than TICKET_VISUALIZZATI keys: 5 keys enable it, 4 do not.
		jButtonBack.setEnabled(false);
		if (ticklist.size() > TICKET_VISUALIZZATI) {
			jButtonForward.setEnabled(true);
		} else {
			jButtonForward.setEnabled(false);
		}
		page=0;
		show_ticklist();
	}

	/**
	 * Turns the parsed date into epoch seconds t and returns a range over its 86400 seconds, e.g.
	 * t=1000 gives "f between 1000 and 87399".
	 */
	private String parse_date_str_to_sql(String f, String atxt) throws Exception {
		long t = Helper.singleton().parse_str_to_calendar(atxt).getTimeInMillis()/1000;
		String n = String.format("%s between %d and %d", f, t, t+(24*60*60)-1);
		return n;
	}

	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource().equals(jButtonCancel)) {
				setVisible(false);
			}
			else if (e.getSource().equals(jButtonSearch)) {
				centerPanel.removeAll();
				query_and_reload();
			}
			else if (e.getSource().equals(jButtonParked)) {
				centerPanel.removeAll();
				ticklist = null;
				for (Map.Entry<String, JComboBox> entry : jCombo_map.entrySet()) {
					entry.getValue().setSelectedIndex(0);
				}
				jComboUsers.setSelectedIndex(0);
				jTextData.setText("");
				jTextSearch.setText("");
				jCombo_map.get(STATUS_ID).setSelectedItem("Parcheggiato");
				query_and_reload();
			}
			else if (e.getSource().equals(jButtonReset)) {
				centerPanel.removeAll();
				ticklist = null;
				for (Map.Entry<String, JComboBox> entry : jCombo_map.entrySet()) {
					entry.getValue().setSelectedIndex(0);
				}
				jComboUsers.setSelectedIndex(0);
				jTextData.setText("");
				jTextSearch.setText("");
				query_and_reload();
			}
			else if (e.getSource().equals(jButtonBack)) {
				// Back disables itself on reaching page 0 and re-enables Forward, since a later
				// page now exists.
				page--;
				if (page==0) jButtonBack.setEnabled(false);
				jButtonForward.setEnabled(true);
				show_ticklist();
			}
			else if (e.getSource().equals(jButtonForward)) {
				page++;
				// Forward disables itself when the page reached holds the last key: with 10 keys,
				// page 1 (8 >= 10 is false) keeps it enabled, page 2 (12 >= 10) disables it and
				// shows keys 8 and 9.
				if ((page+1)*TICKET_VISUALIZZATI >= ticklist.size()) jButtonForward.setEnabled(false);
				jButtonBack.setEnabled(true);
				show_ticklist();
			}
        } catch(Throwable ex) {
        	GuiUtils.showException(this, ex);
        }
    }
	
	/**
	 * Clears the grid and adds one CashingResultPanel per key on the current page, stopping early
	 * on a partial last page; revalidate and repaint make the changed children appear.
	 */
	private void show_ticklist() throws Exception {
		centerPanel.removeAll();
		if (ticklist==null) {
			centerPanel.revalidate();
			centerPanel.repaint();
			return;
		}
		for (int i=page*TICKET_VISUALIZZATI; i<page*TICKET_VISUALIZZATI+TICKET_VISUALIZZATI && i<ticklist.size(); i++) {
			CashingResultPanel panel = new CashingResultPanel(ticklist.get(i), this);
			centerPanel.add(panel);
		}
		centerPanel.revalidate();
		centerPanel.repaint();
	}
}
