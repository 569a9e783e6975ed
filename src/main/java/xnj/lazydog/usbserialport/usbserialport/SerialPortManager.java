/*
 * Manages one USB serial port on Android. The constructor probes for the first serial driver and
 * its first port, requests permission if needed, starts a receive thread and a send thread, opens
 * the port and registers a broadcast receiver for attach, detach and permission intents. Callers
 * queue outgoing byte arrays with pushByteArray. Both threads and the event handlers serialize on
 * portUsingLock and only touch the port while isConnected is true. destroy stops both thread
 * loops, unregisters the receiver and closes the port.
 */
package xnj.lazydog.usbserialport.usbserialport;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SerialPortManager {
	SerialPortListener listener=null;
	UsbSerialProber prober;
	UsbSerialDriver driver;
	UsbDeviceConnection connection;
	UsbManager usbManager;
	UsbAccessory accessory;
	UsbSerialPort port;
	PendingIntent pendingIntent;
	private ReceiveThread recvThread;
	private SendThread sendThread;
	SerialPortOptions spo;
	
	public static SerialPortOptions getDefaultOptions()
	{
		return new SerialPortOptions();
	}
	
	/**
	 * One receive pass gathers up to BUFFER_SIZE (5120) bytes from reads of at most TEMP_SIZE
	 * (1024) bytes each.
	 */
	static final int BUFFER_SIZE=5*1024;
	static final int TEMP_SIZE=1*1024;
	
	/**
	 * portUsingLock is held by connect, the detach handler and each pass of both threads;
	 * disconnect nests portReadingLock inside it, always in that order.
	 */
	static final Object portUsingLock=new Object();
	static final Object portReadingLock=new Object();
    public UsbDevice serialDevice;	
	boolean isOTGSupported=false;
	public boolean isConnected=false;
	/**
	 * Outgoing queue guarded by its own monitor; pushByteArray caps it at 10 arrays.
	 */
	List<byte[]> sendArray=new ArrayList<byte[]>();
	
	public boolean isPermitted=false;
	byte[] rxBuffer=new byte[BUFFER_SIZE];
	byte[] rxOneTime=new byte[TEMP_SIZE];
	public SerialPortManager(Context context,SerialPortListener portListener,SerialPortOptions options)
	{
		listener=portListener;
		spo=options;
		// The permission result comes back as a broadcast with action "permission", which
		// USBEventReceiver matches by the same string, so the two must stay equal.
		pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent("permission").setPackage(context.getPackageName()), 0);
		prober=UsbSerialProber.getDefaultProber();
		usbManager = (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);
		
		// Without a UsbManager no threads or receiver are created, and destroy returns early
		// because isOTGSupported stays false.
		if (usbManager==null)
		{
			isOTGSupported=false;
			return;
		}
		isOTGSupported=true;
		

		getSerialPort();
		if(driver!=null)
		{
			if(listener!=null)listener.onDeviceAttached(driver.getSerialPortName());
		}
		recvThread=new ReceiveThread();
		sendThread=new SendThread();
		
		// The threads start before connect and idle until isConnected becomes true.
		recvThread.setPriority(Thread.MAX_PRIORITY);
		recvThread.start();
		sendThread.start();
		connect();
		startUSBEventReceiver(context);
	}
	public boolean pushByteArray(byte[] data)
	{
		synchronized(sendArray)
		{
			// The array is queued by reference, so changing it before the send thread writes it
			// changes what is sent.
			if((!isConnected)||(sendArray.size()>=10))return false;
			sendArray.add(data);
			return true;
		}
	}
	private void getSerialDriver()
	{
		if((prober!=null)&&(usbManager!=null))
		{
			List<UsbSerialDriver> drivers =prober.findAllDrivers(usbManager);
			for(UsbSerialDriver item:drivers)
			{
				Log.w("DRIVER",""+item.getSerialPortName());
			}
			// Only the first driver found is used; the others are just logged.
			if(drivers.size()==0) driver=null;
			else driver=drivers.get(0);
		}
	}
	private void getSerialPort()
	{
		getSerialDriver();
		if(driver!=null)
		{
			List<UsbSerialPort>ports= driver.getPorts();
			if(ports.size()>0)
			{
				port=ports.get(0);
				serialDevice=driver.getDevice();
				// The request is asynchronous; a granted result reaches the "permission" branch of
				// USBEventReceiver, which calls connect.
				if (!usbManager.hasPermission(driver.getDevice())) {
					usbManager.requestPermission(driver.getDevice(), pendingIntent);
					isPermitted=false;
				}
				else
				{
					isPermitted=true;
				}
			}
			else port=null;
			
		}
		else
		{
			port=null;
		}
	}
	public void destroy(Context context)
	{
		if(!isOTGSupported)return;
		sendThread.running=false;
		recvThread.running=false;
		stopUSBEventReceiver(context);
		disconnect();
		
	}
	public void connect()
	{
		synchronized(portUsingLock)
		{
			// Returns without effect until a device is known and permitted; the permission
			// broadcast calls connect again.
			if((driver==null)||(serialDevice==null)||(!usbManager.hasPermission(serialDevice)))
				{
				return;
				}

			connection = usbManager.openDevice(serialDevice);
			try {
				port.open(connection);
				port.setParameters(spo.baudRateInt, spo.dataBitsInt, spo.stopBitsInt, spo.parityInt);
			} catch (IOException e) {
				e.printStackTrace();
				// On an open or parameter failure the connection is released and isConnected stays
				// false.
				if(connection!=null)connection.close();
				connection=null;
				return;
			}
			isConnected=true;			
			if(listener!=null)listener.onStateChanged(true);
			
		}
		
	}
	public void updateParameters()
	{
		if((port!=null)&&(connection!=null)&&(isConnected))
		{
			try {
				port.setParameters(spo.baudRateInt, spo.dataBitsInt, spo.stopBitsInt, spo.parityInt);
	
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public void disconnect()
	{
		synchronized(portUsingLock)
		{
			synchronized(portReadingLock)
			{
				try {
					// isConnected is cleared even if close throws or nothing was open.
					if((port!=null)&&(connection!=null))port.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				isConnected=false;
			}
		}
	}
	
	class ReceiveThread extends Thread
	{
		
		boolean running=true;
		int rxIndex=0;
		@Override
		public void run()
		{		
			// kept across loop passes: a pass without an open connection reuses the last read length
			int rxLen=0;
			while(running)
			{
				synchronized(portUsingLock)
				{
					if((port!=null)&&isConnected)
					{
						int i;
						// The whole buffer is zeroed at the start of each pass.
						for(i=0;i<BUFFER_SIZE;i++)
						{
							rxBuffer[i]=0;
						}
						rxIndex=0;
						
						try {
							// Reads with a 30 ms timeout until a read returns no bytes or rxIndex
							// reaches 80% of the buffer (4096). Since rxIndex is below 4096 before
							// a read that adds at most 1024, it stays below 5120 and the copy
							// never overruns rxBuffer.
							do
							{
								if ((port != null) && (connection != null))
									rxLen = port.read(rxOneTime, 30);
								if (rxLen > 0)
								{
									System.arraycopy(rxOneTime, 0, rxBuffer, rxIndex, rxLen);
									rxIndex+=rxLen;
								}
							}while((rxLen>0)&&(rxIndex<BUFFER_SIZE*8/10));
						} catch (IOException e) {
							e.printStackTrace();
						}
						// The listener gets the shared rxBuffer, which the next pass overwrites,
						// so it must copy what it keeps.
						if((rxIndex>0)&&(listener!=null))listener.onDataRecv(rxBuffer, rxIndex);
					}
				}
				// The sleep happens outside the lock so connect and the event handlers can take it
				// between passes.
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	class SendThread extends Thread
	{
		boolean running=true;
		String txString="";
		@Override
		public void run()
		{
			while(running)
			{
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				synchronized(portUsingLock)
				{
					if(isConnected)
					{
						synchronized(sendArray)
						{
							// Writes every queued array in order with a 500 ms timeout, then
							// clears the queue; an array whose write throws is logged, gets no
							// onDataSent and is still dropped.
							for(byte[] item:sendArray)
							{
								try {
									if((port!=null)&&(connection!=null))port.write(item, 500);
									listener.onDataSent(item);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							sendArray.clear();
						}
					}
				}

			}
		}
	}
	
	class USBEventReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent) {
			// A new device is probed only while no port is connected.
			if(intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)&&(!isConnected))
			{
				getSerialPort();
				if((listener!=null)&&(driver!=null))
				{
					
					listener.onDeviceAttached(driver.getSerialPortName());
				}
			}
			// Handled when the detached device is the remembered one or none is remembered; the
			// re-probe may pick another attached device, and if none remains the port fields are
			// cleared.
			if(intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)
					&&((serialDevice==null)||serialDevice.equals(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE))))
			{
				synchronized (portUsingLock)
				{
					disconnect();
					isPermitted=false;
					getSerialPort();

					isConnected=false;
					if(listener!=null)
					{
						listener.onDeviceDetached();
						listener.onStateChanged(false);
					}

					if(driver==null)
					{
						connection = null;
						serialDevice = null;
						port = null;
					}
				}
			}
			
			if(intent.getAction().equals("permission"))
			{
				// Granted only if the extra says so and the manager confirms permission for the
				// remembered device.
				boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
						&& (usbManager != null) && (serialDevice != null)
						&& usbManager.hasPermission(serialDevice);
				listener.onDevicePermitted(permission);
				if(permission)
				{

					isPermitted=true;
					connect();
				}
			
			}
		
		}	
	}
	
	USBEventReceiver receiver=new USBEventReceiver();
	
	void startUSBEventReceiver(Context context)
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction("permission");
		context.registerReceiver(receiver, filter);
	}
	void stopUSBEventReceiver(Context context)
	{			
		context.unregisterReceiver(receiver);
	}
	
	/**
	 * Defaults of 9600 baud, 8 data bits, 1 stop bit and parity 0 are passed to setParameters on
	 * connect and updateParameters.
	 */
	static public class SerialPortOptions
	{
		public int baudRateInt=9600;
		public int dataBitsInt=8;
		public int stopBitsInt=1;
		public int parityInt=0;
	}
	public interface  SerialPortListener
	{
		public void onDataRecv(byte[] data, int len);
		public void onDataSent(byte[] data);
		public void onDeviceAttached(String portName);
		public void onDeviceDetached();
		public void onStateChanged(boolean isConnected);
		public void onDevicePermitted(boolean isPermitted);
	}
	
}
