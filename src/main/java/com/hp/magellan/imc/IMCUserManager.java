package com.hp.magellan.imc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.hp.magellan.api.imc.User;
import com.hp.magellan.api.imc.UserService;
import com.hp.sdn.Severity;
import com.hp.sdn.adm.alert.AlertService;
import com.hp.sdn.adm.alert.AlertTopic;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProxySelector;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * <p>
 * IMCUserManager service is responsible for communicating with the IMC
 * server. It sends a restful HTTP request to the IMC server and, if a user
 * is found, translates the returned JSON object into an IMCUser object.
 * Failures are reported through the alert service.
 * </p>
 * 
 * @see IMCConfig
 * @see IMCUser
 * @see UserService
 */
@Component("imcUserManager")
public class IMCUserManager implements UserService {
    /** slf4j logger is responsible for logging any information */
    private static final Logger log = LoggerFactory.getLogger(IMCUserManager.class);

    private static final String HTTPS_HOST_SYS_PROP = "https.proxyHost";
    /** base url for restful request */
    private static final String BASE_URL = "/imcrs/uam/online/detail?";
    /** IP address search parameter name */
    private static final String PARAM_FRAMEIP= "frameIp=";
    /** Mac address search parameter name */
    private static final String PARAM_MACADDRESS= "macAddress=";
    /** status code notification for a successful request with results */
    private static final int STATUS_CODE_SUCCESS = 200;
    /** status code notification for a successful request with no results */
    private static final int STATUS_CODE_SUCCESS_EMPTY_RESPONSE = 204;
    /** realm information for the IMC REST services */
    private static final String REALM = "iMC RESTful Web Services";
    /** The default key to be used to read the IMC.jks file.*/
    private static String IMC_KS_KEY = "changeit";
    /** The name of the Keystore file containing the IMC certificate.*/
    private static String IMC_KS = "IMC.jks";
    /** The system property to be used for specifying an IMC.jks file location to be used instead of the one packed in the jar.*/
    private static String IMC_KS_LOCATION = "imc.truststore.location";

    /** Topic to be used to notify specific alerts associated to IMC */
    private static final String ALERT_TOPIC = "imc_service";
    private final String ALERT_TOPIC_ORIGIN = "IMC-Service";
    private final String ALERT_TOPIC_DESC = "Alerts associated with IMC integration service";

    @Autowired
    private AlertService alertService;


    /** configured host value for the IMC server */
    private String imcHost;
    /** configured port number for the IMC server */
    private int imcPort;
    /** configured user for the IMC service */
    private String imcUser;
    /** configured password for the IMC Service */
    private String imcPassword;
    private boolean requiresProxy;


    /**
     * private method that queries data from IMC services for the user
     * @param ip the IP address of interest
     * @return the user if present; else null
     */
    private User findByIp(IpAddress ip) {
        // A null MAC leaves the macAddress parameter out of the query entirely.
        return findUser(ip, null);
    }


    /* (non-Javadoc)
     * @see com.hp.magellan.api.imc.UserService#findUserNameByIp(com.hp.util.ip.IpAddress)
     */
    @Override
    public String findUserNameByIp(IpAddress ip) {
        // A null result covers both "no such user" and any failure while querying IMC; callers
        // cannot tell them apart.
        User user = findByIp(ip);
        if(user!=null) {
            return user.userName();
        } else {
            return null;
        }
    }

    /**
     * private method that queries data from IMC services for the user
     * @param mac the MacAddress of interest
     * @return the user if present; else null
     */
    private User findByMac(MacAddress mac) {
        // A null IP leaves the frameIp parameter out of the query entirely.
        return findUser(null, mac);
    }


    /* (non-Javadoc)
     * @see com.hp.magellan.api.imc.UserService#findUserNameByMac(com.hp.util.ip.MacAddress)
     */
    @Override
    public String findUserNameByMac(MacAddress mac) {
        User user = findByMac(mac);
        if(user!=null) {
            return user.userName();
        } else {
            return null;
        }
    }

    /**
     * private method that queries data from IMC services for the user
     * @param ip the IP address of interest
     * @param mac the MAC address of interest
     * @return the user if present; else null
     */
    private User findByIpAddressAndMac(IpAddress ip, MacAddress mac) {
        return findUser(ip, mac);
    }

    /* (non-Javadoc)
     * @see com.hp.magellan.api.imc.UserService#findUserNameByIpAddressAndMac(com.hp.util.ip.IpAddress, com.hp.util.ip.MacAddress)
     */
    @Override
    public String findUserNameByIpAddressAndMac(IpAddress ip, MacAddress mac) {
        User user = findByIpAddressAndMac(ip, mac);
        if(user!=null) {
            return user.userName();
        } else {
            return null;
        }
    }

    /**
     * retrieves the user from the IMC service by performing an HTTP request to the
     * server and loading the user into an IMCUser object
     * input may be either an IpAddress or MacAddress; both are optional
     * @param ip the IP address of the user to search for
     * @param mac the MAC address of the user to search for
     * @return the user if present; else null
     */
    private User findUser(IpAddress ip, MacAddress mac) {
        DefaultHttpClient httpClient;
        // the fields are shared by concurrent look-ups, so each client is built from one
        // configuration
        synchronized (this) {
            //retrieve the required information to connect to the IMC server
            this.imcHost = IMCConfig.host();
            // Configuration is re-read from IMCConfig on every lookup, so changed settings apply
            // to the next request without recreating this component.
            this.imcPort = IMCConfig.port();
            this.imcUser = IMCConfig.user();
            this.imcPassword = IMCConfig.password();

            //create the http client for the IMC server
            httpClient = this.getHttpClient();
        }
        // getHttpClient returns null only when a checked exception occurred while building the TLS
        // setup; runtime exceptions propagate out of findUser instead of reaching this branch.
        if (httpClient != null) {
            //create the url for the get request
            StringBuffer requestUrlBuff = new StringBuffer(BASE_URL);
            List<String> params = new ArrayList<String>();
            if (ip!=null) {
                params.add(PARAM_FRAMEIP+ip);
            }
            if (mac!=null) {
                params.add(PARAM_MACADDRESS+mac);
            }
            
            // With both addresses null the request ends in a bare "?" and carries no search
            // filter; with both present the query reads frameIp=<ip>&macAddress=<mac>. Values are
            // appended through toString without URL encoding.
            requestUrlBuff.append(StringUtils.join(params,"&"));
            
            // The URL has no scheme or host; the DEFAULT_HOST parameter set in getHttpClient
            // supplies https, imcHost and imcPort.
            HttpGet httpGet = new HttpGet(requestUrlBuff.toString());
            httpGet.addHeader("accept", "application/json");
            try {
                 //execute the request
                HttpResponse httpReponse = httpClient.execute(httpGet);
                //retrieve the status code from the request
                int statusCode = httpReponse.getStatusLine().getStatusCode();

                //if request was successful and data was returned
                if (statusCode == STATUS_CODE_SUCCESS && httpReponse.getEntity()!=null) {
                    //get the json response
                    String jsonResponse = EntityUtils.toString(httpReponse.getEntity());
                    //marshall the json to the object
                    ObjectMapper objectMapper = new ObjectMapper();
                    // Jackson mapping failures are IOExceptions, so a 200 body that does not fit
                    // IMCUser is reported by the catch below as an access error and the method
                    // returns null.
                    return objectMapper.readValue(jsonResponse, IMCUser.class);
                }
                //a successful request with no results is not an error; anything else is
                else if (statusCode != STATUS_CODE_SUCCESS_EMPTY_RESPONSE) {
                    log.warn("Error IMC service. IMC rest status code: {}",statusCode);
                	// Every non-200, non-204 status raises a CRITICAL alert, one per failed
                	// lookup.
                	sendAlert("Error to access IMC service. IMC rest status code: " + statusCode, Severity.CRITICAL);
                }
            } catch (IOException e) {
                log.error("Error to access IMC service",e);
                sendAlert("Error to access IMC service: " + e.getMessage(), Severity.CRITICAL);
            } finally {
                //release the connection
                httpGet.releaseConnection();
                // Each lookup builds its own pooled connection manager, so shutting it down here
                // closes every socket it opened; the client is never reused after this call.
                httpClient.getConnectionManager().shutdown();
            }
        } else {
        	log.error("Error to access IMC service");
            sendAlert("Error to access IMC service: could not connect to the IMC service.", Severity.CRITICAL);
        }
        return null;
    }


    /**
     * Load a keystore from the location given by the system property
     * imc.truststore.location, else from the classpath, else from the filesystem
     *
     * @param classLoader
     * if null, then the classloading is done from the object's own classloader
     * @param keystoreLocation
     * the keystore location (location in the classpath, or filesystem location if not found in the classpath)
     * @param keystoreType
     * the keystore type (jks, pkcs12,...). If null, then default type is used.
     * @param password
     * the keystore password
     *
     * @return the {@link KeyStore}; it is left unloaded if reading it failed
     *
     * @throws KeyStoreException
     * if no keystore of the given type is available
     */
    private static KeyStore loadKeyStore(final ClassLoader classLoader, String keystoreLocation, final String keystoreType, final String password) throws KeyStoreException {
        // Falls back to this class's loader when none is given, so the classpath lookup still
        // works.
        final ClassLoader cl = (classLoader == null ? IMCUserManager.class.getClassLoader() : classLoader);
        final URL url = cl.getResource(keystoreLocation);

        final KeyStore keystore = KeyStore.getInstance(keystoreType == null ? KeyStore.getDefaultType() : keystoreType);
        InputStream inStrm = null;
        try {
            // Lookup order is the imc.truststore.location file first, then IMC.jks on the
            // classpath, then IMC.jks as a plain filesystem path relative to the working
            // directory.
            if(System.getProperty(IMC_KS_LOCATION) != null){
                keystoreLocation = System.getProperty(IMC_KS_LOCATION);
                inStrm = new FileInputStream(keystoreLocation);
            }else if(url != null){
                inStrm = url.openStream();
            }else{
                inStrm = new FileInputStream(keystoreLocation);
            }
            // On any read failure the error is only logged and the keystore is returned without
            // having been loaded; a null password loads it without an integrity check.
            keystore.load(inStrm, password == null ? null : password.toCharArray());
        } catch (final FileNotFoundException e) {
            log.error(e.getMessage(), e);
        } catch (final IOException e) {
            log.error(e.getMessage(), e);
        } catch (final NoSuchAlgorithmException e) {
            log.error(e.getMessage(), e);
        } catch (final CertificateException e) {
            log.error(e.getMessage(), e);
        } finally {
            if (inStrm != null) {
                try {
                    inStrm.close();
                } catch (final IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
        return keystore;
    }

    protected DefaultHttpClient getHttpClient() {
        try {
            // The port here and the https scheme registered below both use imcPort, so requests to
            // the default host connect on that port.
            HttpHost defaultHost = new HttpHost(imcHost,imcPort, "https");
            log.debug("DEFAULTHOST---{}--", defaultHost);
            log.debug("**HTTPS PROXY {}", System.getProperty(HTTPS_HOST_SYS_PROP));
            log.debug(" IMC HOST {} ",imcHost);
            log.debug(" IMC PORT {}",imcPort);
            log.debug(" IMC USER {}",imcUser);
            SSLContext context = SSLContext.getInstance("TLS");
            TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore ks = loadKeyStore(IMCUserManager.class
				.getClassLoader(), IMC_KS, null, IMC_KS_KEY);
            tmFactory.init(ks);
            TrustManager[] trustmgr = tmFactory.getTrustManagers();
            // Null key managers mean no client certificate is presented; null randomness selects
            // the platform default.
            context.init(null, trustmgr, null);
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            // This plain http entry is registered but never used by the https default host.
            schemeRegistry.register(new Scheme("http",8080,PlainSocketFactory.getSocketFactory()));
            // Trust comes only from the keystore loaded above, not the JVM default trust store,
            // and the strict verifier requires the server certificate name to match imcHost.
            schemeRegistry.register(new Scheme("https",imcPort,new SSLSocketFactory(context,SSLSocketFactory.STRICT_HOSTNAME_VERIFIER)));

            ClientConnectionManager ccm = new PoolingClientConnectionManager(schemeRegistry);
            DefaultHttpClient httpClient = new DefaultHttpClient(ccm);
            HttpParams httpParams = httpClient.getParams();
            //imc is synchronous; wait no more than 5 sec for a response for now
            HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
            HttpConnectionParams.setSoTimeout(httpParams, 5000);
            HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
            httpParams.setParameter(ClientPNames.DEFAULT_HOST, defaultHost);
            //adding the proxy information to the request
            if(requiresProxy) {
                // Routes then follow the JVM-wide default ProxySelector instead of a direct
                // connection.
                ProxySelectorRoutePlanner routePlanner =
                    new ProxySelectorRoutePlanner(httpClient.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault());
                httpClient.setRoutePlanner(routePlanner);
            }
            httpClient.getCredentialsProvider().setCredentials(
                new AuthScope(imcHost, imcPort, REALM),
                new UsernamePasswordCredentials(imcUser, imcPassword));
            log.debug(" client {} ",httpClient.toString());

				return httpClient;
        } catch (RuntimeException rte) {
            throw rte;
        } catch(Exception ex) {
            log.info("**Exception while getting HttpClient**");
            ex.printStackTrace();
            return null;
        }
    }

    private void sendAlert(String message, Severity severity) {
        AlertTopic topic = alertService.getTopic(ALERT_TOPIC);
        if (topic == null) {
            // The topic is registered on the first alert and looked up on every later one.
            topic = alertService.registerTopic(ALERT_TOPIC, ALERT_TOPIC_ORIGIN, ALERT_TOPIC_DESC);
        }
        alertService.post(severity, topic, ALERT_TOPIC_ORIGIN, message);
    }
}
