/*
 * Shows the price grid model in a scrolling table and turns user actions on it into ticket
 * additions. A custom renderer colours area rows with a fixed background and colours article rows
 * by the model's availability code. Tooltips show an article's long description. Double-click or
 * Enter on an eligible article adds one unit through TicketOne, and drags export rows through
 * PriceGridTransferHandler. Filtering, the availability view and selection queries are forwarded
 * to the model, which rebuilds its rows.
 */
package obtenia.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import obtenia.biz.TicketOne;
import obtenia.dao.ArticleCache;
import obtenia.util.CentInteger;
import obtenia.util.I18n;

public class PriceGridPanel extends JPanel {
	private static Logger log = Logger
			.getLogger(PriceGridPanel.class.getName());


	
	/**
	 * Foreground colours for article rows, chosen by availability code, and the background colour
	 * for area rows; see prepareRenderer.
	 */
	public final static Color ART_RED = new Color(0xCC0000);
	public final static Color ART_ORANGE = new Color(0xFF6600);
	public final static Color ART_DGRAY = new Color(0x999999);
	public final static Color AREA_GRAY = new Color(0xFFFD94);
	
	
	
	PriceGridModel priceGridModel;
	JTable jTableList;

	
	
	/**
	 * The table and model are built eagerly; any failure while building the model propagates out
	 * of the constructor.
	 */
	public PriceGridPanel() throws Exception{
	    
		build();
	}

	private void build() throws Exception{
		setLayout(new GridBagLayout());

		// A single constraint makes the scroll pane fill the whole panel in both directions.
		GridBagConstraints fullLine = new GridBagConstraints();
		
		fullLine.fill = GridBagConstraints.BOTH;
		fullLine.insets = new Insets(2, 2, 2, 2);
		fullLine.weightx = 1;
		fullLine.weighty = 1;
		fullLine.gridwidth = GridBagConstraints.REMAINDER;
		
		priceGridModel = new PriceGridModel();
		jTableList = new JTable(priceGridModel){
			
		
			   // Selected cells always use the selection colours. Unselected area rows get
			   // AREA_GRAY. Article rows map isArtAvaiable2 codes as follows: -2 orange, -3 dark
			   // gray, -1 or 0 red, 1 default. Both colours are set on every call because Swing
			   // reuses the renderer component across cells.
			   public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
				   Component c = super.prepareRenderer(renderer, row, column);

				   if(!isCellSelected(row,column)){
					   if(priceGridModel.isRep(row)){
						   c.setBackground(AREA_GRAY);
						   c.setForeground(UIManager.getColor("Table.foreground"));  
					   }else{
						   c.setBackground(UIManager.getColor("Table.background"));
						   int is = priceGridModel.isArtAvaiable2(row);
						   if(is==-2){
							   c.setForeground(ART_ORANGE);
						   }else if(is==-3){
							   c.setForeground(ART_DGRAY);
						   }else if(is<=0){
							   c.setForeground(ART_RED);
						   }else
							   c.setForeground(UIManager.getColor("Table.foreground"));
					   }
					   
				   }else{
					   c.setBackground(UIManager.getColor("Table.selectionBackground"));
					   c.setForeground(UIManager.getColor("Table.selectionForeground"));
				   }
				   return c;
			   }				 
			
			
			
			// Only article rows get a tooltip. Area rows, points outside any row and lookup
			// failures all give none, since the exceptions are swallowed.
			public String getToolTipText(MouseEvent e) {
                String tip = null;
                
                try {
	                java.awt.Point p = e.getPoint();
	                int rowIndex = rowAtPoint(p);
	                int colIndex = columnAtPoint(p);

	                
	                Integer art_key = priceGridModel.getArt_keyFromIndex(rowIndex);
	                if(art_key == null)
	                	return null;
	              

                    tip = ArticleCache.singleton().articleData(art_key).getLong_Desc();
                }catch(Exception ex){

                }
                return tip;
            }
			

		};
		jTableList.setShowGrid(false);
		jTableList.setIntercellSpacing(new java.awt.Dimension(0, 0));

		// Prices use their own renderer, selected by the model's CentInteger column class.
		jTableList.setDefaultRenderer(CentInteger.class,
				new CentIntegerTableCellRenderer());
		
		TableColumnModel tcm = jTableList.getColumnModel();
		int totalWidth = 0;
		for(int i=0; i<priceGridModel.getColumnCount();i++){
			tcm.getColumn(i).setPreferredWidth( priceGridModel.getColumnWidth(i));
			totalWidth +=  priceGridModel.getColumnWidth(i);
		}
		
		// The viewport requests the table's whole preferred size as computed from the rows present
		// at build time.
		jTableList.setPreferredScrollableViewportSize(jTableList.getPreferredSize());
		
	
		
		
		  
		// Binds these keys to "none" in this input map, so the table's own actions for them do not
		// run while the table or a child has focus.
		jTableList.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("F2"), "none");
		jTableList.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("F5"), "none");
		jTableList.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("F6"), "none");
		jTableList.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("F7"), "none");
		jTableList.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("F8"), "none");
		jTableList.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke("ESCAPE"), "none");
		
		
		this.add(new JScrollPane(jTableList), fullLine);

		// Drops are inserted between rows and handled by PriceGridTransferHandler.
		jTableList.setDragEnabled(true);
		jTableList.setDropMode(DropMode.INSERT_ROWS);
		jTableList.setTransferHandler(new PriceGridTransferHandler(jTableList));
		
		
		jTableList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		jTableList.addMouseMotionListener(new MouseMotionListener() {
            // Each drag motion consumes the event and starts a MOVE export through the table's
            // transfer handler.
            public void mouseDragged(MouseEvent me) {
            	
            	me.consume();
                JComponent c = (JComponent) me.getSource();
                TransferHandler th = c.getTransferHandler();
                th.exportAsDrag(c, me, TransferHandler.MOVE);
                
            }

			@Override
			public void mouseMoved(MouseEvent e) {
			}
        });
		
		jTableList.addMouseListener(new MouseAdapter(){

			// Only double clicks act. The selected row must be an available article whose type is
			// not 0, 30, 35 or 37; then one unit is added to the ticket. Errors show their
			// message, translated, in a dialog.
			public void mouseClicked(MouseEvent e){
				try{    
					if(e.getClickCount()<2) //only double
						return;
					
					int selectedRow = jTableList.getSelectedRow();
					if(selectedRow < 0)
						return;
					
				    if(priceGridModel.isArtAvaiable(selectedRow)==false)
				    	return;
					int artType = priceGridModel.getArtTypeFromIndex(selectedRow);
					if(artType==0)
						return;
					if(artType==30)
						return;
					if(artType==35)
						return;
					if(artType==37)
						return;
					Integer art_key = priceGridModel.getArt_keyFromIndex(selectedRow);
					TicketOne.singleton().addItem2(1, art_key, true, true);
					
									
				}catch(Exception ae) {
					log.log(Level.SEVERE,"exception",ae);
					JOptionPane.showMessageDialog(null,  I18n.s(ae.getMessage()));
				}
			}
		});
		jTableList.addKeyListener(new KeyAdapter(){
			
			// Enter follows the same rules as a double click. The event is consumed first, so the
			// table's own Enter binding does not run, and the selection is cleared after the item
			// is added.
			public void keyPressed(KeyEvent e){
				try{
					if(e.getKeyCode()!=KeyEvent.VK_ENTER)
						return;
					
					e.consume();
					
					int selectedRow = jTableList.getSelectedRow();
					if(selectedRow < 0)
						return;
					
					
					
					
					if(priceGridModel.isArtAvaiable(selectedRow)==false)
						return;
					int artType = priceGridModel.getArtTypeFromIndex(selectedRow);
					if(artType==0)
						return;
					if(artType==30)
						return;
					if(artType==35)
						return;
					if(artType==37)
						return;
					Integer art_key = priceGridModel.getArt_keyFromIndex(selectedRow);
					TicketOne.singleton().addItem2(1, art_key, true, true);
					jTableList.clearSelection();

			
				}catch(Exception ae) {
					log.log(Level.SEVERE,"exception",ae);
					JOptionPane.showMessageDialog(null,  I18n.s(ae.getMessage()));
				}
			}
			
		});
		
		
		
	}

	/**
	 * Returns one entry per selected row, with null for area rows, so the array keeps the
	 * selection's length.
	 */
	public Integer[] getAllSelectedArticle(){
		int[] selectedRows = jTableList.getSelectedRows();
		
		
		Integer[] ret = new Integer[selectedRows.length];
		for(int i=0; i< selectedRows.length; i++){
			ret[i] = priceGridModel.getArt_keyFromIndex(selectedRows[i]);
		}
		return ret;
	}
	
	/**
	 * Selects the first row whose key equals key, which may be an area row with the same number.
	 * Does nothing when no row matches.
	 */
	public void setSelectedArticle(Integer key) throws Exception{
		int idx = priceGridModel.getIndexFromKey(key);
		log.info("key idx=" + idx);
		
		if(idx >= 0)
			jTableList.setRowSelectionInterval(idx,idx);
	}
	
	/**
	 * Mirrors getAllSelectedArticle, with null marking article rows.
	 */
	public Integer[] getAllSelectedArea(){
		int[] selectedRows = jTableList.getSelectedRows();
		
		
		Integer[] ret = new Integer[selectedRows.length];
		for(int i=0; i< selectedRows.length; i++){
			ret[i] = priceGridModel.getAreaKeyFromIndex(selectedRows[i]);
		}
		return ret;
	}

	/**
	 * Rebuilds the rows immediately on the caller's thread. The resulting full data change also
	 * clears the table's selection.
	 */
	public void showOnlyAvaiable(boolean value) throws Exception{
		priceGridModel.onlyAvaiable = value;
		priceGridModel.update_price_list();
	}
	
	/**
	 * The filter stays in force for later message-driven rebuilds until replaced; passing null or
	 * an empty string clears it.
	 */
	public void filterDescriptions(String description) throws Exception{
		priceGridModel.filter_desc=description;
		priceGridModel.update_price_list();
	}


	public void clearSelection() {
		 log.fine(">>clearSelection");
		 jTableList.clearSelection();
	}
	
}
