/*
 * Checked exception that carries an optional error code beside its message, plus a details string
 * that the first two constructors build as "code -- message" and the third takes verbatim;
 * setDetails can later replace it.
 */
package belvomex;

/**
 * BelvoMex Exception.
 * 
 */

public class RSBException extends Exception {
	
    private String code;
    private String details;
	private static final long serialVersionUID = 1L;
	public RSBException( String code, String message )
    {
        super( message );
        this.code = code;
        // A null code becomes empty text, so code null with message "timeout" gives " -- timeout".
        this.details = (code == null? "" : code) + " -- " + message;
    }
    
    public RSBException( String code, String message, Throwable cause )
    {
        super( message, cause );
        this.code = code;
        this.details = (code == null? "" : code) + " -- " + message;
    }
    	
    /**
     * Details are stored as passed and may differ from the message.
     */
    public RSBException( String code, String message, String details )
    {
        super( message );
        this.code = code;
        this.details = details;
    }
    
    public String getDetails()
    {
        return details;        
    }
    
    public void setDetails(String details) {
		this.details = details;
	}
    
    public String getCode() {
		return code;
	}
    
}
