package com.enterprisedt.net.ftp.ssl;

import com.enterprisedt.net.puretls.SSLDebug;
import com.enterprisedt.net.puretls.cert.CertificateDecodeException;
import com.enterprisedt.net.puretls.cert.WrappedObject;
import com.enterprisedt.net.puretls.cert.X509Cert;
import com.enterprisedt.util.debug.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

/**
 * This class is a list (and more) for storing instances of {@link SSLFTPCertificate}, which 
 * provides management and storage for the trusted certificate root anchors used in 
 * SSL FTP connections.
 *
 */
public class SSLFTPCertificateStore implements List {
    /**
     * listener for changes to store
     */
    interface Listener {
        /**
         * Called when the store is modified 
         * @param store
         */
        void storeChanged(SSLFTPCertificateStore store);
    }
    
    /** debug logger */
    private static Logger log =
    	Logger.getLogger("SSLFTPCertificateStore");

    /** the certificates */
    private Vector certificates = new Vector();
    
    /** modification listener */
    private Listener listener;

    /**
     * Import a set of certificates from a file that is either a java key store, or a PEM
     * format certificate file. This is determined automatically.
     * @param filename The key store filename to read.
     * @throws IOException for problems reading the store.
     */
    public void importCertificates(String filename) throws FileNotFoundException,
                                                                   IOException {
        try {
            // first determine type of file
            if (isPEMFile(filename)) {
                importPEMFile(filename);
            }
            else {
                importKeyStore(filename);
            }
        } 
        catch (SSLFTPCertificateException e) {
            String message = "Failed to read certificates from file '" + 
                             filename + "': " + e.getMessage();
            log.error(message, e);
            throw new IOException(message);
        } 
        catch (KeyStoreException e) {
            String message = "Failed to read certificates from file '" + 
                             filename + "': " + e.getMessage();
            log.error(message, e);
            throw new IOException(message);        
        }
    }

    /**
     * Determines whether the file specified is a PEM format file
     * @param filename
     * @return true if it is a PEM file
     * @throws FileNotFoundException
     */
    private boolean isPEMFile(String filename) throws FileNotFoundException {
        BufferedReader reader = new BufferedReader(new FileReader(filename));
        try {
            // we'll just check for a start marker
            boolean found = WrappedObject.findObject(reader, 
                                                     "CERTIFICATE", 
                                                     null);
            // it's PEM encoded
            if (found) {
                return true;
            }
            return false;
        } catch (IOException x) {
            return false;
        } finally {
            if (reader != null) {
                try { reader.close(); } catch (IOException ignore) {}
            }
        }
    }

    /**
     * Import certificates from PEM file
     * @param filename - the filename with full path
     * @throws FileNotFoundException
     * @throws IOException
     * @throws SSLFTPCertificateException
     */
    public void importPEMFile(String filename) throws FileNotFoundException,
                                                      IOException,
                                                      SSLFTPCertificateException {
        log.debug("importPEMFile(" + filename + ")");
        FileInputStream in = new FileInputStream(filename);
        importPEMFile(in);
        in.close();
    }

    /**
     * Import certificates from PEM file
     * @param in - input stream
     * @throws IOException
     * @throws SSLFTPCertificateException
     */
    public void importPEMFile(InputStream in) throws IOException,
                                                     SSLFTPCertificateException {
        byte[] der;
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        while ((der = WrappedObject.loadObject(reader, "CERTIFICATE",
                        null)) != null) {
            // write out a decoded version
            SSLDebug.debug(16, "Loading root", der);   
            try {
                X509Cert cert = new X509Cert(der);
                certificates.add(new SSLFTPCertificate(cert));
            } 
            catch (CertificateDecodeException e) {
                log.warn("Failed to decode certificate: " + e.getMessage());
            }                                         
         }
        notifyListener();
    }

    /**
     * Export certificates to PEM file
     * @param filename - the filename with full path
     * @throws IOException
     */
    public void exportPEMFile(String filename) throws IOException {
        FileOutputStream out = new FileOutputStream(filename);
        exportPEMFile(out);
        out.close();
    }
    
    /**
     * Export certificates to a PEM stream
     * @param out the stream to write to
     * @throws IOException for write errors
     */
    public void exportPEMFile(OutputStream out) throws IOException {
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
        for (Iterator i = iterator(); i.hasNext();) {
            SSLFTPCertificate c = (SSLFTPCertificate)i.next();
            writer.write(c.toString(true) + "\n");
            WrappedObject.writeHeader("CERTIFICATE", writer);
            WrappedObject.writeObject(c.getCertDER(), "CERTIFICATE", writer);
            writer.write("\n"); 
        } 
        writer.close();       
    }

    /**
     * Import roots from the keystore referenced
     * @param ks the keystore instance
     * @throws KeyStoreException
     */
    public void importKeyStore(KeyStore ks) throws KeyStoreException,
                                                   SSLFTPCertificateException {
        for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
            String alias = (String)e.nextElement();
            Certificate cert = ks.getCertificate(alias);
            try {
                add(new SSLFTPCertificate(cert));
            } catch (Exception x) {
                log.warn("Failed to load certificate from store: " + x.getMessage());
            }
        }
    }

    /**
     * Import a keystore file. If password is null, an integrity check will not be
     * performed.
     * @param keystoreFile the file in java keystore format.
     * @param password the password or null if no integrity check is required.
     * @throws KeyStoreException for keystore read errors.
     * @throws IOException file could not be opened.
     */
    public void importKeyStore(String keystoreFile, String password)
    								throws KeyStoreException, IOException,
										   SSLFTPCertificateException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        FileInputStream in = new FileInputStream(keystoreFile);
        char[] pw = (password != null ? password.toCharArray() : null);
        try {
	        keyStore.load(in, pw);
	        importKeyStore(keyStore);
        } 
        catch (NoSuchAlgorithmException e) {
            throw new SSLFTPCertificateException(e.getMessage());
        } 
        catch (CertificateException e) {
                throw new SSLFTPCertificateException(e.getMessage());
        } 
        finally {
            in.close();
        } 
    }

    /**
     * Import a keystore file. No integrity check will be performed.
     * @param keystoreFile the file in java keystore format.
     * @throws KeyStoreException for keystore read errors.
     * @throws IOException file could not be openeed.
     */
    public void importKeyStore(String keystoreFile) throws KeyStoreException,
    													   IOException,
														   SSLFTPCertificateException {
        importKeyStore(keystoreFile, null);
    }

    /**
     * Export certificates to a keystore.
     * @param keystore The KeyStore instance to export to.
     * @throws CertificateException for certificate errors
     * @throws KeyStoreException for keystore errors
     */
    public void exportKeyStore(KeyStore keystore) throws CertificateException,
                                                         KeyStoreException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");        
        for (Iterator i = iterator(); i.hasNext();) {
            SSLFTPCertificate c = (SSLFTPCertificate)i.next();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                c.writePEM(out);
                out.close();
                byte[] der = out.toByteArray();
                ByteArrayInputStream in = new ByteArrayInputStream(der);
                Certificate cert = factory.generateCertificate(in);
                String alias = c.getSubjectName().getCommonName();
                if (alias == null) {
                    alias = c.getSubjectName().getOrganisationName();
                }
                keystore.setCertificateEntry(alias, cert);
                in.close();
            } catch (IOException e) {
                log.error("Error while exporting to KeyStore", e);
            }
        }
    }
    
    /**
     * Try to load certificates from the system default keystore. This is either the
     * file referenced by the system property javax.net.ssl.trustStore, or if this 
     * is not set then the JVM's jssecacerts file if present, else its cacerts file.
     * @throws SSLFTPException for errors accessing or reading certificates.
     * @throws KeyStoreException for keystore problems.
     * @throws IOException if unable to describe JVM path for some reason.
     */
    public void importDefaultKeyStore() throws KeyStoreException, IOException,
    	   									   SSLFTPException {
        String storeFilename = System.getProperty("javax.net.ssl.trustStore");
        if(storeFilename != null) {
            importKeyStore(storeFilename, 
                           System.getProperty("javax.net.ssl.trustStorePassword"));
        }
        else {
            File f = new File(System.getProperty("java.home") + 
                              "/lib/security/jssecacerts");
            if (f.exists()) {
                importKeyStore(f.getPath());
            }
            else {
                importKeyStore(System.getProperty("java.home") + "/lib/security/cacerts");
            }
        }
    }

    /**
     * Check that an instance of SSLFTPCertificate is being added to the list.
     * @param c The object to check.
     * @throws ArrayStoreException if c not instance of SSLFTPCertificate 
     */
    private void checkCertificateType(Object c) {
        if (!(c instanceof SSLFTPCertificate)) {
            throw new ArrayStoreException("Cannot add an instance of " +
                                          c.getClass().toString() + " to a " +
                                          SSLFTPCertificateStore.class.toString() +
                                          " - must be " + 
                                          SSLFTPCertificate.class.toString());
        }    
    }
    
    /**
     * Insert the element at the specified position and shift elements currently 
     * at that position and any subsequent elements to the right (adds one to 
     * their indices). Just adds the element to the underlying vector after 
     * checking it is the correct type.
     * @param index
     * @param element
     */
    public void add(int index, Object element) {
        checkCertificateType(element);
        certificates.add(index, element);
        notifyListener();
    }

    /**
     * Appends the specified element to the end of this list.
     * @param element
     */
    public boolean add(Object element) {
        checkCertificateType(element);
        certificates.add(element);
        notifyListener();
        return true;
    }

    /**
     * Appends all of the elements in the specified collection to the end of this 
     * list, in the order that they are returned by the specified collection's iterator.
     * @param c
     */
    public boolean addAll(Collection c) {
        for (Iterator i = c.iterator(); i.hasNext();) {
            checkCertificateType(i.next());
        }
        certificates.addAll(c);
        notifyListener();
        return true;
    }

    /**
     * Inserts all of the elements in the specified collection into this list, 
     * starting at the specified position.
     * @param index
     * @param c
     */
    public boolean addAll(int index, Collection c) {
        for (Iterator i = c.iterator(); i.hasNext();) {
            checkCertificateType(i.next());
        }
        certificates.addAll(index, c);
        notifyListener();
        return true;
    }

    /**
     * Removes all of the elements from this list.
     */
    public void clear() {
        certificates.clear();
        notifyListener();
    }

    /**
     * Returns true if this list contains the specified element.
     * @param o - must be an instance of SSLFTPCertificate
     * @return true if a certificate in this list equals o 
     */
    public boolean contains(Object o) {
        checkCertificateType(o);
        SSLFTPCertificate searchCert = (SSLFTPCertificate)o;
        for (Iterator i = iterator(); i.hasNext();) {
            SSLFTPCertificate c = (SSLFTPCertificate)i.next();
            if (c.equals(searchCert)) {
                return true;    
            }
        }
        return false;
    }

    /**
     * Returns true if this list contains all of the elements of the specified collection.
     * @param c - collection must only contain instances of SSLFTPCertificate
     */
    public boolean containsAll(Collection c) {
        // check each element for containment
        for (Iterator i = c.iterator(); i.hasNext();) {
            SSLFTPCertificate cert = (SSLFTPCertificate)i.next();
            if (!contains(cert)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the element at the specified position in this list.
     * @param index
     */
    public Object get(int index) {
        return certificates.get(index);
    }

    /**
     * Returns the SSLFTPCertificate at the specified position in this list.
     * @param index
     */
    public SSLFTPCertificate getCertificate(int index) {
        return (SSLFTPCertificate)certificates.get(index);
    }

    /**
     * Returns the index in this list of the first occurrence of the specified 
     * element, or -1 if this list does not contain this element.
     * @param o
     */
    public int indexOf(Object o) {
        return certificates.indexOf(o);
    }

    /**
     * Returns the index in this list of the last occurrence of the specified 
     * element, or -1 if this list does not contain this element.
     * @param o
     */
    public int lastIndexOf(Object o) {
        return certificates.lastIndexOf(o);
    }

    /**
     * Returns true if this list contains no elements.
     */
    public boolean isEmpty() {
        return certificates.isEmpty();
    }

    /**
     * Returns an iterator over the elements in this list in proper sequence.
     */
    public Iterator iterator() {
        return certificates.iterator();
    }

    /**
     * Returns a list iterator of the elements in this list (in proper sequence).
     */
    public ListIterator listIterator() {
        return certificates.listIterator();
    }

    /**
     * Returns a list iterator of the elements in this list (in proper sequence), 
     * starting at the specified position in the list.
     * @param index
     */
    public ListIterator listIterator(int index) {
        return certificates.listIterator(index);
    }

    /**
     * Removes the element at the specified position in this list.
     * @param index
     */
    public Object remove(int index) {
        Object o = certificates.remove(index);
        if (o != null) {
            notifyListener();
        }
        return o;
    }

    /**
     * Removes the SSLFTPCertificate instance at the specified position in 
     * this list.
     * @param index
     */
    public SSLFTPCertificate removeCertificate(int index) {
        SSLFTPCertificate c = (SSLFTPCertificate)certificates.remove(index);
        if (c != null) {
            notifyListener();
        }
        return c;
    }

    /**
     * Removes the first occurrence of the specified element from this list, if it 
     * is present.
     * @param o
     */
    public boolean remove(Object o) {
        if (certificates.remove(o)) {    
            notifyListener();
            return true;
        }
        return false;
    }

    /**
     * Removes from this list all the elements that are contained in the specified collection.
     * @param c
     */
    public boolean removeAll(Collection c) {
        if (certificates.removeAll(c)) {
            notifyListener();
            return true;
        }
        return false;
    }

    /**
     * Retains only the elements in this list that are contained in the specified collection.
     * @param c
     */
    public boolean retainAll(Collection c) {
        if (certificates.retainAll(c)) {
            notifyListener();
            return true;
        }
        return false;
    }

    /**
     * Replaces the element at the specified position in this list with the 
     * specified element.
     * @param index
     * @param element
     */
    public Object set(int index, Object element) {
        checkCertificateType(element);
        Object o = certificates.set(index, element);
        if (o != null) {
            notifyListener();
        }
        return o;
    }

    /**
     * Returns the number of elements in this list.
     */
    public int size() {
        return certificates.size();
    }

    /**
     * Returns a view of the portion of this list between the specified fromIndex, 
     * inclusive, and toIndex, exclusive.
     * @param fromIndex
     * @param toIndex
     */
    public List subList(int fromIndex, int toIndex) {
        return certificates.subList(fromIndex, toIndex);
    }

    /**
     * Returns an array containing all of the elements in this list 
     * in proper sequence (from first to last element).
     */
    public Object[] toArray() {
        return certificates.toArray();
    }

    /**
     * Returns an array containing all of the elements in this list in proper 
     * sequence (from first to last element); the runtime type of the returned 
     * array is that of the specified array. If the list fits in the specified 
     * array, it is returned therein. Otherwise, a new array is allocated with 
     * the runtime type of the specified array and the size of this list.
     * @param a
     */
    public Object[] toArray(Object[] a) {
        return certificates.toArray(a);
    }

    /**
     * Converts the store to an array of {@link SSLFTPCertificate} instances
     */
    public SSLFTPCertificate[] toCertificateArray() {
    	SSLFTPCertificate[] array = new SSLFTPCertificate[size()];
    	for (int i = 0; i < size(); i++) { 
    	    array[i] = getCertificate(i);
    	} 
    	return array;
    }

    /**
     * Set the listener for changes to this store.
     * @param listener
     */
    void setListener(Listener listener) {
        this.listener = listener;
    }
    
    /**
     * Notify the modification listener.
     */
    void notifyListener() {
        if (listener != null) {
            listener.storeChanged(this);
        }
    }
    
    /**
     * @return Vector containing the root certificates of this store.
     */
    Vector getCertificateDERs() {
        Vector vec = new Vector();
        for (Iterator i = iterator(); i.hasNext();) {
            SSLFTPCertificate c = (SSLFTPCertificate)i.next();
            vec.add(c.getRootCertificate());
        }
        return vec;    
    }
}
