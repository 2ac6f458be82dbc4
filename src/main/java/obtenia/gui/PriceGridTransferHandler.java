/*
 * Reorders the price grid by drag and drop inside a single JTable, treating each row as either an
 * article row or a rep row. The dragged row index travels as a JVM-local Integer; canImport
 * accepts only drops onto the same table and sets the cursor to match. importData clamps the drop
 * row and hands source and target to move, which sends article rows to moveArticle and rep rows to
 * moveArea. Those translate row indexes into article and area keys, via the model and
 * ArticleCache, and pass them to ArticleFactory or AreaFactory to do the actual reordering.
 */
package obtenia.gui;

import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragSource;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataHandler;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

import obtenia.dao.AreaFactory;
import obtenia.dao.ArticleCache;
import obtenia.dao.ArticleFactory;

public class PriceGridTransferHandler extends TransferHandler
{
    private static Logger log = Logger.getLogger(PriceGridTransferHandler.class.getName());
    
    /**
     * Uses the JVM-local MIME type so the Integer row index is handed over as the object itself;
     * canImport and importData both require this flavor.
     */
    final private DataFlavor localObjectFlavor = 
	new ActivationDataFlavor( Integer.class, DataFlavor.javaJVMLocalObjectMimeType, "Integer Row Index");
    private JTable table = null;
	
    public PriceGridTransferHandler( JTable table) 
    {
        this.table = table;
    }
	
    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.swing.TransferHandler#createTransferable(javax.swing.JComponent)
     */
    @Override
    protected Transferable createTransferable(JComponent c) 
    {
        // The selected row is -1 when nothing is selected, and importData rejects that value.
        return new DataHandler( new Integer(table.getSelectedRow()),
        			localObjectFlavor.getMimeType());
    }
	
    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.TransferHandler#canImport(javax.swing.TransferHandler.TransferSupport)
     */
    @Override
    public boolean canImport(TransferHandler.TransferSupport info) 
    {
	// only drops onto this table are supported (not clipboard paste)
        boolean b = info.getComponent() == table && info.isDrop()
                && info.isDataFlavorSupported(localObjectFlavor);
	
	// Called repeatedly while the drag hovers, so the cursor shows at each moment whether a drop
	// here would be accepted.
	table.setCursor(b ? DragSource.DefaultMoveDrop : DragSource.DefaultMoveNoDrop);
        return b;
    }
	
    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.TransferHandler#getSourceActions(javax.swing.JComponent)
     */
    @Override
    public int getSourceActions(JComponent c) 
    {
	return TransferHandler.COPY_OR_MOVE;
    }
	
    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.swing.TransferHandler#importData(javax.swing.TransferHandler.TransferSupport
     * )
     */
    @Override
    public boolean importData(TransferHandler.TransferSupport info) 
    {
        JTable target = (JTable) info.getComponent();
        JTable.DropLocation dl = (JTable.DropLocation) info
                .getDropLocation();
        // A drop row equal to the row count means below the last row; a negative row or one past
        // that is clamped to the count, so such a drop appends at the end.
        int index = dl.getRow();
        int max = table.getModel().getRowCount();
        if ( (index < 0) || (index > max)) 
        {
	    index = max;
	}
	target.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	
	try
	{
            Integer value = (Integer) info.getTransferable()
                .getTransferData(localObjectFlavor);
	    
            // Returning false with no model change covers no selection and a drop back onto the
            // row the drag started from.
            if ( (value.intValue() == -1) || (value.intValue() == index))return false;
            // The model is cast to PriceGridModel; any other model raises ClassCastException,
            // which the catch below turns into a logged false.
            move((PriceGridModel)table.getModel(), value.intValue(), index);
            return true;
            
	}
	catch ( Exception e)
	{
	    // Only the message is logged, without the stack trace, and the drop is reported as failed.
	    log.log( Level.SEVERE, e.getMessage());
	    return false;
	}
    }
	
    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.swing.TransferHandler#exportDone(javax.swing.JComponent,
     * java.awt.datatransfer.Transferable, int)
     */
    @Override
    protected void exportDone(JComponent c, Transferable t, int act) 
    {
	// The default cursor is restored here once the drag ends, whatever its outcome.
	table.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
	
    private void move( PriceGridModel area_model, int srcRow, int destRow) throws Exception
    {
	// The two checks are independent, so a row that is neither an article nor a rep is silently
	// ignored.
	if ( area_model.isArticle( srcRow)) moveArticle( area_model, srcRow, destRow);
	if ( area_model.isRep( srcRow)) moveArea( area_model, srcRow, destRow);
	
    }
    
    private void moveArticle( PriceGridModel area_model, int srcRow, int destRow) throws Exception 
    {
	boolean drop_after = false;
	
	// The top header has no article above it, so a drop there goes before row 1, the first
	// article; a drop of that article itself changes nothing.
	if ( destRow == 0) destRow = 1;
	if ( destRow == srcRow) return;
	
	// A drop past the last row is retargeted to the last row itself with drop_after set, so the
	// article goes after it instead of before it.
	if ( (destRow == area_model.getRowCount())) 
	{
	    drop_after = true;
	    destRow--;
	}
	// Dropping on an article row places the source relative to that article and in that article's
	// area, which getArea looks up in the cache.
	if ( (!area_model.isRep( destRow))) 
	{
	    Integer art_key_src = area_model.getArt_keyFromIndex( srcRow);
	    Integer art_key_dst = area_model.getArt_keyFromIndex( destRow);
	    Integer area_key = getArea( area_model, destRow);
	    
	    if (!drop_after)
		new ArticleFactory().move( art_key_src, art_key_dst, area_key);
	    else
		new ArticleFactory().moveAfter( art_key_src, art_key_dst, area_key);
	}
	else
	if ( (area_model.isRep( destRow))) 
	{
	    Integer art_key_src = area_model.getArt_keyFromIndex( srcRow);
	    // Dropping on a rep row targets the row above it, for example rows 0 rep A, 1 a1, 2 a2, 3
	    // rep B: dropping on row 3 gives row 2, so a2 with area A, and the article goes after a2
	    // at the end of area A.
	    Integer art_key_dst = findFirstKey( area_model, 
					drop_after ? destRow : (destRow-1));
	    
	    Integer area_key = getArea( area_model, 
					drop_after ? destRow : (destRow-1));
	    
	    new ArticleFactory().moveAfter( art_key_src, art_key_dst, area_key);
	}
    }
	
    private void moveArea( PriceGridModel area_model, int srcRow, int destRow) throws Exception 
    {
	// Row 0 keeps its index and calls AreaFactory.move; any other drop uses the row just above the
	// drop point and calls moveAfter with that row's area.
	boolean drop_after = false;
	
	if ( (destRow == 0)) 
	{
	    drop_after = true;
	}
	else destRow--;
	
	// Either row may be an article or a rep; getArea resolves both kinds to an area key.
	Integer area_idx_src = getArea( area_model, srcRow);
	Integer area_idx_dst = getArea( area_model, destRow);


	if ( drop_after )
	    new AreaFactory().move( area_idx_src, area_idx_dst);
	else 
	    new AreaFactory().moveAfter( area_idx_src, area_idx_dst);
    }

    /**
     * Walks upward past consecutive rep rows to the nearest article row and returns its article
     * key.
     */
    private Integer findFirstKey( PriceGridModel area_model, int first_key_idx)
    {
	while (area_model.isRep( first_key_idx)) first_key_idx--;
	return area_model.getArt_keyFromIndex( first_key_idx);
    }

    /**
     * Article rows take the area stored on the cached article; rep rows carry their area key
     * directly in the model.
     */
    private Integer getArea( PriceGridModel area_model, int row_idx) throws Exception
    {
	Integer area_key = null;
	
	if (!area_model.isRep( row_idx)) 
	{
	   Integer art_key = area_model.getArt_keyFromIndex( row_idx);
	   area_key = ArticleCache.singleton().articleData( art_key).getArtArea();
	   
	}
	else area_key = area_model.getAreaKeyFromIndex( row_idx);
	    
	return area_key;
    }
}
