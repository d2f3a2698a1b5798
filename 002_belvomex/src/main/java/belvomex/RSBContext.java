package belvomex;

/** The RSBContext class represents an BelvoMex context in an ensemble automation call,
 *  along with all operations that can be performed in this context. */

public interface RSBContext {
    
    /**RSBItem object with input data to the operation in the current context.*/
    RSBItem getInputItem();
    /**RSBItem object to write output data of the operation to.*/
    RSBItem getOutputItem();
    /**RSBItem object containing meta (status) information of the operation parameters in the current context.*/
    RSBItem getMetaItem();
    
    /** Gets the number of input values with the specified name.*/
    int getInputCount( String name ) throws RSBException;
    /** Gets the first input value with the specified name.*/
    String getInput( String name ) throws RSBException;
    /** Gets an input value by name and index.*/
    String getInput( String name, int index ) throws RSBException;

    /** Sets a value with the specified name to the operation's output item.*/
    void setOutput( String name, String value ) throws RSBException;
    /** Sets a value at the specified index with the specified name to the operation's output item.*/
    void setOutput( String name, String value, int index ) throws RSBException;
    
    /** Clears the specified column from the output item. */
    void clear(String name) throws RSBException;
    
    /** Creates a new RSBItem object in memory.*/
    RSBItem createItem();
    /** Pushes the current output data to the output callback. */
    void pushItem() throws RSBException;
    /** Pushes the specified value to the output callback.*/
    void pushItem( String name, String value ) throws RSBException;
 
    /** Builds BelvoMex VDB Path.*/
    String mapPath( String path ) throws RSBException;
    
    /**Calls the specified operation synchronously and discards its output data.*/
    void call( String namePath ) throws RSBException;

    /**Calls the specified operation synchronously and discards its output data.*/
    void call( String namePath, RSBItem input ) throws RSBException;
    /**Calls the specified operation synchronously and pushes its output data to the specified callback.*/
    void call( String namePath, RSBItem input, RSBCallback callback ) throws RSBException;
    /**Calls the specified operation synchronously.*/
    void call( String namePath, RSBItem input, RSBCallback callback, RSBItem outputItem ) throws RSBException;
    /**Calls the specified operation synchronously.*/
    void call( String namePath, RSBItem input, RSBCallback callback, RSBItem outputItem, RSBItem meta ) throws RSBException;
    
    /** Calls the specified operation asynchronously.*/
    void callAsync( String namePath ) throws RSBException;
    /** Calls the specified operation asynchronously.*/
    void callAsync( String namePath, RSBItem input ) throws RSBException;
    /** Calls the specified operation asynchronously.*/
    void callAsync( String namePath, RSBItem input, RSBCallback callback ) throws RSBException;
    /** Calls the specified operation asynchronously.*/
    void callAsync( String namePath, RSBItem input, RSBCallback callback, RSBItem output ) throws RSBException;
    /** Calls the specified operation asynchronously.*/
    void callAsync( String namePath, RSBItem input, RSBCallback callback, RSBItem outputItem, RSBItem meta ) throws RSBException;

    /**Calls the specified operation and returns the output values in the Flow form.*/
    RSBItem[] getFeed( String namePath, RSBItem input ) throws RSBException;
    /**Calls the specified operation and returns the output values in the Flow form.*/
    RSBItem[] getFeed( String namePath, RSBItem input, RSBItem metaItem ) throws RSBException;
    
    /**Returns an object of a custom service as a Java object. */
    Object getService(String serviceName);
    
    /**Calls the specified operation synchronously and discards its output data.*/
    void call( RSBOperation operation ) throws RSBException;
    /**Calls the specified operation synchronously and discards its output data.*/
    void call( RSBOperation operation, RSBItem input ) throws RSBException;
    /**Calls the specified operation synchronously and pushes its output data to the specified callback.*/
    void call( RSBOperation operation, RSBItem input, RSBCallback callback ) throws RSBException;
    /**Calls the specified operation synchronously.*/
    void call( RSBOperation operation, RSBItem input, RSBCallback callback, RSBItem outputItem ) throws RSBException;
    
    /**Calls the specified operation and returns the output values in the Flow form.*/
    RSBItem[] getFeed( RSBOperation operation, RSBItem input ) throws RSBException;
    /**Calls the specified operation and returns the output values in the Flow form.*/
    RSBItem[] getFeed( RSBOperation operation, RSBItem input, RSBItem metaItem ) throws RSBException;
    
    /** Gets object from parent context by key. */
    public Object getObject(String key) throws RSBException;
    /** Sets object bound to parent context by key. */
    public void setObject(String key, Object value) throws RSBException;
    
    /**Creates an iterator on the specified operation output*/
    RSBIterator iterate( RSBOperation operation, RSBItem input ) throws RSBException;
    /**Creates an iterator on the specified operation output*/
    RSBIterator iterate( String nameWithPath, RSBItem input ) throws RSBException;
    
}
