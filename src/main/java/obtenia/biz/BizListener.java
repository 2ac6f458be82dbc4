/*
 * Declares a single callback that receives a changed bean and may throw any exception.
 */
package obtenia.biz;

public interface BizListener {

	public void data_biz_changed(Object changed_bean) throws Exception;
	
}
