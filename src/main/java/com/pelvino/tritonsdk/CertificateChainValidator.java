package com.pelvino.tritonsdk;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Validates a chain of PEM certificates against a host name and the Android CA store.
 */
final class CertificateChainValidator
{
	private String tag = CertificateChainValidator.class.getSimpleName();
	private String hostName = "";
	private List<String> certificateChain = new ArrayList<String>();
	private String errorMessage = "";
	private X509Certificate certificate;
	private long lastCheckTime = -1;
	
	// Convert to certificate and verify its signer, date and ssl host name
	private boolean verifyCertificate (String strCertificate, String hostName) throws CertificateException, NoSuchProviderException, NoSuchAlgorithmException
	{
		boolean result = false;
		
		certificate = parseCertificate(strCertificate); 
		
		int index = hostName.isEmpty() ? -1 : certificate.getSubjectDN().getName().indexOf(hostName);
		
		// First case is when the subject of the certificate contains the host name
		if (index != -1)
		{
			try
			{
				// Check that the next certificate of the chain signed it
				certificate.verify(parseCertificate(certificateChain.get(certificateChain.indexOf(strCertificate) + 1)).getPublicKey());
				
				// Check validity of the certificate
				certificate.checkValidity();
				
				result = true;
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			// Second case is when the certificate is signed by a CA in the Android CA store
			try
			{
				KeyStore androidCAStore = KeyStore.getInstance("AndroidCAStore");
				
				if (androidCAStore != null)
				{
					androidCAStore.load(null, null);
					
					Enumeration<String> aliases = androidCAStore.aliases();
					
					while (aliases.hasMoreElements())
					{
						String alias = aliases.nextElement();
						
						X509Certificate caCert = (X509Certificate)androidCAStore.getCertificate(alias);
						
						try
						{
							//Check if the public key of the CA matches the one in the certificate
                            certificate.verify(caCert.getPublicKey());
                            
                            //Check if the issuer DNs match
                            if (caCert.getIssuerDN().getName().equals(certificate.getIssuerDN().getName()) == true)
                            {
                                caCert.checkValidity();
                                certificate.checkValidity();
                                
                                result = true;
                                break;
                            }
                        }
						catch (Exception ex)
						{
							continue;
						}
					}
				}
			}
			catch (Exception ex)
			{
			}
		}
		return result;
	}
	
	private X509Certificate parseCertificate(String certificate) throws CertificateException
	{
		CertificateFactory cf = CertificateFactory.getInstance("X509");
		X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream( certificate.getBytes() ));
		
		return cert;
	}
	
	@Override
	public String toString()
	{
		return "";
	}

	protected String getHostName()
	{
		return hostName;
	}

	protected void setHostName(String hostName)
	{
		this.hostName = hostName;
	}
	
	protected void reset ()
	{
		hostName = "";
		certificateChain.clear();
		errorMessage = "";
		lastCheckTime = -1;
	}
	
	protected void addCertificate (String certificate)
	{
		certificateChain.add(certificate);
	}

	public String getErrorMessage()
	{
		return (errorMessage == null ? "" : errorMessage);
	}

	protected long getLastCheckTime()
	{
		return lastCheckTime;
	}

	protected String getCertInfo() { return getErrorMessage(); }

	/**
	 * Expiry (not-after time) of the certificate checked last by validateChain, or -1 while none
	 * has been parsed.
	 */
	protected long getExpiry()
	{
		return certificate == null ? -1L : certificate.getNotAfter().getTime();
	}
	
	protected boolean validateChain ()
	{
		boolean result = false;
		errorMessage = "";
		long checkTime = System.currentTimeMillis();

		try
		{
			// We need atleast 2 certificates to fulfill the chain requirement
			if (certificateChain.size() >= 2)
			{
				result = true;
				
				// Run through each certificate in the chain
				for (String certificate : certificateChain)
				{
					// Check if certificate is valid
					if (verifyCertificate(certificate, hostName) == false)
					{
						result = false;
						break;
					}
				}
			}
			else
			{
				// Multiple certificates required
				errorMessage = "More cert required";
			}
		}
		catch (NoSuchProviderException npe)
		{
			result = false;
			errorMessage = "No Such Provider";
		}
		catch (NoSuchAlgorithmException nse)
		{
			result = false;
			errorMessage = "No Such Type";
		}
		catch (Exception e)
		{
			result = false;
			errorMessage = "Unknown error";
		}

		lastCheckTime = checkTime;
		
		return result;
	}
}
