package obtenia.biz;

/**
 * classe StringBuffer... che implementa metodi print e println
 * utile per le procedure tipo PrintTicketTemplates
 */
public class OutToString 
{
	StringBuffer sb = new StringBuffer();
	
	/**
	 * A null argument is appended as the text "null", as StringBuffer.append does.
	 */
	public void print(Object o)
	{
		if (sb != null)
			sb.append(o);
	}
	public void println(Object o)
	{
		if (sb != null)
			sb.append(o).append("\n");
	}
	@Override
	public String toString()
	{
		return sb.toString();
	}
	public int length()
	{
		return sb.length();
	}
	public void reset()
	{
		sb = new StringBuffer();
	}
}
