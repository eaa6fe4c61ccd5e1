/*
 * Reads a ThinkGear EEG headset over Bluetooth and gathers attention, meditation, signal-quality
 * and battery values, raw samples and band powers into bounded queues that callers drain. Each
 * constructor starts a handler timer that fires every 50 ms. On every 20th tick, about once a
 * second, it asks BrainWave to reconnect while a connection is wanted, and on each tick it calls
 * the optional PWCallback. Device messages arrive on BrainWave's handler, which updates the
 * status, assembles readings and calls the server flush after each completed reading when
 * auto-send is on. connectAutomatic must run first so the adapter is set and reconnection starts.
 */
package com.elvalio.peoplewaveapi;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.obrozo.thinkgear.TGDevice;
import com.obrozo.thinkgear.TGEegPower;

import java.util.LinkedList;

public class ElvaLioAPI {

	public BrainWave BW;
	public Application App;
	public Server SV;

	// when set, the server is flushed on every completed device reading
	private boolean flgAutoSend = false;

	public class PWEEG_Basic {
		
	}
	
	/**
	 * Starts the timer loop at once; with no callback, ticks only drive reconnection.
	 */
	public ElvaLioAPI() {
		BW = new BrainWave();
		App = new Application();
		SV = new Server();

		cb = null;
		pwhandler.sendEmptyMessage(MSG_TIMER);
	}

	/**
	 * callbackobj's tick runs on every 50 ms timer tick.
	 */
	public ElvaLioAPI(PWCallback callbackobj) {
		BW = new BrainWave();
		App = new Application();
		SV = new Server();
		
		cb = callbackobj;
		pwhandler.sendEmptyMessage(MSG_TIMER);
	}
	
	/**
	 * Field initializers run before the constructor body, so the value a constructor assigns here
	 * is kept; null skips the per-tick callback.
	 */
	private PWCallback cb = null;

	public interface PWCallback {
		public void tick();
	}
	
	// サーバのコールバック
	public interface SVCallback {
		public void beforeSend();
		public void afterReceive();
		public void connect();
	}

	public class Server {
		public class STATUS {
			static final int DISCONNECTED = 0;
			static final int CONNECTING = 1;
			static final int CONNECTED = 2;
		};
		
		/**
		 * Starts as DISCONNECTED, and getStatus reports it.
		 */
		int status = STATUS.DISCONNECTED;

		public Server() {
			
		}
		
		
		public boolean login(String username, String password, String devkey, PWCallback cb) {
			return false;
		}
		public boolean logout() {
			return true;
		}

		public int getStatus() {
			return status;
		}
		public void flush() {

		}
	}

	public class Application {
		
	}
	
	public interface BWCallback {
		public void read();
		public void connect();
	}
	
	
	
	
	public class BrainWave {
		private TGDevice tgDevice;
		private BluetoothAdapter bluetoothAdapter;
		private int status;
	
		/**
		 * Holds one combined reading; -1 marks a value not yet received, and time is when its
		 * first value arrived.
		 */
		public class BWEEG_Basic {
			public byte att;
			public byte med;
			public byte poor;
			public byte battery;
	
			long time;
	
			/**
			 * battery resets to 0, not -1, so input's filled test already counts it as present,
			 * and a reading completes once attention, meditation and poor signal have arrived.
			 */
			public void clear() {
				att = -1;
				med = -1;
				battery = 0;
				poor = -1;
				time = -1;
	
			}
			public BWEEG_Basic() {
				clear();
			}
			public BWEEG_Basic (BWEEG_Basic eeg) {
				att = eeg.att;
				med = eeg.med;
				battery = eeg.battery;
				poor = eeg.poor;
				time = eeg.time;
			}
	
			/**
			 * Fields are bytes, so any value above 127 is stored as a negative number and fails
			 * this test.
			 */
			public boolean checkFilled() {
				if (att >= 0 && med >= 0 && battery >= 0 && poor >= 0) {
					return true;
				}
				return false;
			}
	
			/**
			 * Example: first value at time 1000; a message at 1501 returns true, one at 1500
			 * false; an empty reading (time -1) never expires.
			 */
			public boolean checkTime(long tmMessage) {
				if (tmMessage - time > 500 && time != -1) {
					return true;
				}
				return false;
			}
	
			/**
			 * Returns true once no field is -1; an unknown what changes no value but still starts
			 * the reading's clock.
			 */
			public boolean input(int what, int arg1, long tmMessage) {
				Log.d("PWEEG", Integer.toString(what));
				// the reading's age counts from its first value
				if (time == -1) {
					time = tmMessage;
				}
				switch (what) {
				case TGDevice.MSG_ATTENTION:
					att = (byte) arg1;
					break;
				case TGDevice.MSG_MEDITATION:
					med = (byte) arg1;
					break;
				case TGDevice.MSG_POOR_SIGNAL:
					// 200 cast to a byte would be -56 and look like a missing value, so it is
					// stored as 125 instead.
					if (arg1==200) {
						poor=(byte)125;
					} else {
						poor  = (byte)arg1;
					}
					break;
				case 20: // battery level
					battery = (byte)arg1;
					break;
				}
				// everything filled
				if (att != -1 && med != -1 && battery != -1 && poor != -1) {
					return true;
				}
				return false;
			}
	
			public void copy(BWEEG_Basic eeg) {
				att = eeg.att;
				med = eeg.med;
				poor = eeg.poor;
				battery = eeg.battery;
				time = eeg.time;
			}
		}
	
		/**
		 * Holds the eight band values from TGEegPower, power0 as delta through power7 as midGamma,
		 * stamped with the receive time.
		 */
		public class BWEEG_Power {
			int power0;
			int power1;
			int power2;
			int power3;
			int power4;
			int power5;
			int power6;
			int power7;
			long time;
	
			BWEEG_Power() {
				time = 0;
			};
	
			BWEEG_Power(BWEEG_Power ep) {
				power0 = ep.power0;
				power1 = ep.power1;
				power2 = ep.power2;
				power3 = ep.power3;
				power4 = ep.power4;
				power5 = ep.power5;
				power6 = ep.power6;
				power7 = ep.power7;
				time = ep.time;
			}
	
			public void update(TGEegPower ep, long tmMessage) {
				power0 = ep.delta;
				power1 = ep.theta;
				power2 = ep.lowAlpha;
				power3 = ep.highAlpha;
				power4 = ep.lowBeta;
				power5 = ep.highBeta;
				power6 = ep.lowGamma;
				power7 = ep.midGamma;
				time = tmMessage;
			}
		}
	
		public class BWEEG_Raw {
			public short raw;
			public long time;
	
			public BWEEG_Raw() {
				raw = 0;
				time = 0;
			};
			public BWEEG_Raw(BWEEG_Raw er) {
				raw = er.raw;
				time = er.time;
			}
		}
		
		public class STATUS {
			public static final int DISCONNECTED = 0;
			public static final int CONNECTING   = 1;
			public static final int CONNECTED    = 2;
			public static final int NOTFOUND     = -1;
			public static final int NOTPAIRED    = -2;
		}
		
		private BWCallback cb = null;
		
		/**
		 * eeg is the last completed reading that the getters return; eeg_temp is the one being
		 * assembled; raw and eegpower are scratch objects copied into the queues.
		 */
		BWEEG_Basic eeg, eeg_temp;
		BWEEG_Raw raw;
		BWEEG_Power eegpower;
		/**
		 * push adds at the head and overflow is trimmed from the tail, so the queues are
		 * newest-first and each get method returns the most recent entry.
		 */
		private LinkedList<BWEEG_Basic> buf_eeg;
		private LinkedList<BWEEG_Power> buf_eegpower;
		private LinkedList<BWEEG_Raw> buf_raw;
	
		private static final int REQUEST_ENABLE_BT = 1;
		private static final int BUFSIZE_BWEEG_Basic = 16;
		private static final int BUFSIZE_BWEEG_Power = 16;
		private static final int BUFSIZE_BWEEG_Raw = 512;
		private static final int MSG_TIMER = 1000;
	
		private boolean flgConnect = false;
	
		BrainWave() {
			status = STATUS.DISCONNECTED;
			eeg = new BWEEG_Basic();
			eeg_temp = new BWEEG_Basic();
			raw = new BWEEG_Raw();
			eegpower = new BWEEG_Power();
	
			buf_eeg = new LinkedList<BWEEG_Basic>();
			buf_eegpower = new LinkedList<BWEEG_Power>();
			buf_raw = new LinkedList<BWEEG_Raw>();
	
		}
	
		/**
		 * Returns -1 without an adapter; the TGDevice is created once and reused across attempts
		 * until disconnect discards it.
		 */
		private long connect() {
			Log.d("PWSTATUS", "connect");
			if (bluetoothAdapter == null) {
				return -1;
			}
	
			if (tgDevice == null) {
				tgDevice = new TGDevice(bluetoothAdapter, handler);
			}
	
			if (tgDevice == null) {
				Log.d("PWSTATUS", "TGDEVICE_NULL");
				return -2;
			}
	
			tgDevice.connect(true);
			return 0;
		}
	
		/**
		 * Does not connect by itself: setting flgConnect lets the next BrainWave tick call
		 * connect. autoSend 1 turns on flushing. When Bluetooth is off, the user is asked to
		 * enable it through act.
		 */
		public long connectAutomatic(int autoSend, BWCallback cbobj, Activity act) {
			status = STATUS.DISCONNECTED;
			cb = cbobj;
	
			flgAutoSend = (autoSend == 1);
	
			flgConnect = true;
			Log.d("PWSTATUS", "start bluetooth");
			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter == null) {
				Log.d("PWSTATUS", "Bluetooth AdapterNull");
				return -1;
			}
	
			if (!bluetoothAdapter.isEnabled()) {
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				act.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			}
			return 0;
	
		}
	
		/**
		 * The flag is cleared first so tick stops reconnecting; dropping tgDevice makes the next
		 * connect build a new one.
		 */
		public void disconnect() {
			flgConnect = false;
			if (tgDevice != null) {
				tgDevice.close();
				tgDevice = null;
			}
			status = STATUS.DISCONNECTED;
		}
	
		/**
		 * Before any completed reading this returns -1.
		 */
		public int getAttention() {
			return eeg.att;
		}
	
		public int getMeditation() {
			return eeg.med;
		}
		
		public int getPoor() {
			return eeg.poor;
		}
	
		public int getNumRaw() {
			return buf_raw.size();
		}
	
		/**
		 * LinkedList.remove throws NoSuchElementException when empty, so check getNumRaw first;
		 * the same holds for getEEG and getEEGPower.
		 */
		public BWEEG_Raw getRaw() {
			return buf_raw.remove();
		}
	
		public int getNumEEG() {
			return buf_eeg.size();
		}
	
		public BWEEG_Basic getEEG() {
			return buf_eeg.remove();
		}
	
		public int getNumEEGPower() {
			return buf_eegpower.size();
		}
	
		public BWEEG_Power getEEGPower() {
			return buf_eegpower.remove();
		}
	
		public int getStatus() {
			return status;
		}
	
		/**
		 * Called from the ElvaLioAPI timer; reconnects while a connection
		 * is wanted and the device is neither connecting nor connected.
		 * 
		 * @return always true
		 */
		private boolean tick() {
			// Reconnects when no device exists yet, or when it is idle, disconnected, not found or
			// not paired.
			if (flgConnect  
					&& (tgDevice  == null ||
					(tgDevice.getState() != TGDevice.STATE_CONNECTING &&
					 tgDevice.getState() != TGDevice.STATE_CONNECTED))) {
				Log.d("PWAction", "connect");
				connect();
			}
			return true;
		}
		
	
		/**
		 * Handles the messages sent from the ThinkGear Library.
		 */
		private final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// handles the various connection messages and data messages
				// coming from the ThinkGear connection.
				long tmMessage = System.currentTimeMillis();
	
				switch (msg.what) {
				case TGDevice.MSG_STATE_CHANGE:
					switch (msg.arg1) {
					case TGDevice.STATE_IDLE:
						status = STATUS.DISCONNECTED;
						break;
					case TGDevice.STATE_CONNECTING:
						status = STATUS.CONNECTING;
						break;
					case TGDevice.STATE_CONNECTED:
						status = STATUS.CONNECTED;
						// Data streaming starts only once the link is up.
						tgDevice.start();
						break;
					case TGDevice.STATE_DISCONNECTED:
						status = STATUS.DISCONNECTED;
						break;
					case TGDevice.STATE_NOT_FOUND:
						status = STATUS.NOTFOUND;
						break;
					case TGDevice.STATE_NOT_PAIRED:
						status = STATUS.NOTPAIRED;
						break;
					}
					// Runs on every state change, including states not listed above.
					if (cb != null) {
						cb.connect();
					}
					break;
	
				case TGDevice.MSG_ATTENTION:
				case TGDevice.MSG_MEDITATION:
				case TGDevice.MSG_POOR_SIGNAL:
				case 20: // battery level
					// A pending reading older than 500 ms is queued as it stands, with -1 for
					// missing values. Example: attention at 1000 and poor signal at 1600 queue an
					// attention-only reading at 1600, and poor signal then starts a new reading
					// timed 1600.
					if (eeg_temp.checkTime(tmMessage)) {
						// Keeps at most BUFSIZE_BWEEG_Basic entries; the oldest, at the tail, is
						// removed before each push.
						while (buf_eeg.size() >= BUFSIZE_BWEEG_Basic) {
							buf_eeg.removeLast();
						}
						buf_eeg.push(new BWEEG_Basic(eeg_temp));
						eeg.copy(eeg_temp);
						eeg_temp.clear();
						if (cb != null) {
							cb.read();
						}
						callbackFromDevice();
					}
					// The new value goes into the fresh or still-young reading; if that completes
					// it, the reading is queued and published right away.
					if (eeg_temp.input(msg.what, msg.arg1, tmMessage)) {
						while (buf_eeg.size() >= BUFSIZE_BWEEG_Basic) {
							buf_eeg.removeLast();
						}
						buf_eeg.push(new BWEEG_Basic(eeg_temp));
	
						eeg.copy(eeg_temp);
						eeg_temp.clear();
						if (cb != null) {
							cb.read();
						}
						callbackFromDevice();
					}
					break;
				case TGDevice.MSG_RAW_DATA:
					raw.raw = (short) msg.arg1;
					raw.time = tmMessage;
					// Keeps the 512 newest raw samples.
					while (buf_raw.size() >= BUFSIZE_BWEEG_Raw) {
						buf_raw.removeLast();
					}
					buf_raw.push(new BWEEG_Raw(raw));
					break;
				case TGDevice.MSG_EEG_POWER:
					// This message's obj is cast to TGEegPower.
					TGEegPower ep = (TGEegPower) msg.obj;
	
					eegpower.update(ep, tmMessage);
					while (buf_eegpower.size() >= BUFSIZE_BWEEG_Power) {
						buf_eegpower.removeLast();
					}
					buf_eegpower.push(new BWEEG_Power(eegpower));
	
					break;
				}
			}
		};
	}
	
	/**
	 * Runs after every reading queued by the device handler.
	 */
	private void callbackFromDevice () {
		if (flgAutoSend) {
			SV.flush();
		}
	}
	
	/**
	 * Counts 50 ms ticks so BrainWave's reconnect check runs once per 20 ticks.
	 */
	private boolean tick () {
		tickCnt++;
		if (tickCnt >= TICKFREQ) {
			tickCnt = 0;
			BW.tick();
		}
		if (cb != null) {
			cb.tick();
		}
		return true;
	}

	private static final int DURATION_TICK = 50;
	private int tickCnt = 0;
	private final int TICKFREQ = 20;
	/**
	 * Built by a field initializer before the constructor body, so it exists when the constructor
	 * posts the first message. Handler() binds to the creating thread's Looper. Each timer message
	 * schedules the next; tick always returns true, so the loop never stops.
	 */
	Handler pwhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_TIMER:
					if (tick()) {
						sendEmptyMessageDelayed(MSG_TIMER, DURATION_TICK);
					}
					break;
				default:
					break;
			}
		}
	};
	private final int MSG_TIMER = 1000;
}
