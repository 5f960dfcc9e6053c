/*
 * Checks a MIDlet's license against an HTTP service and keeps the result in a record store. The
 * constructor builds a LicenseCanvas, which turns three app properties into a verify URL, then
 * loads and rewrites the stored status, last check time and install time. checkLicense calls
 * verify, which decides whether a check must run, starts a worker that goes run, checkOnline,
 * fetchLicense, and may join it before reporting the status. With foreground set, the canvas shows
 * progress text during the check and then restores the previous screen. The worker writes the
 * public status and phase fields that callers and the static accessors read.
 */
import com.kimjunco.j2me.ConvKeyCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class LicenseChecker {
    private MIDlet midlet = null;
    /**
     * Set from the constructor's async argument; when true the canvas is laid out, displayed and
     * repainted during checks.
     */
    private boolean foreground = false;

    private static final int API_VER_MAJOR = 1;
    private static final int API_VER_MINOR = 0;
    private static final int API_VER_BUILD = 8;

    /**
     * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms, small enough to compute in int arithmetic
     * before widening to long.
     */
    private static final long DEFAULT_VERIFY_INTERVAL = 1000 * 60 * 60 * 24;
    /**
     * Codes the service returns in the X-MRC-LicenseCode header or the response body; checkOnline
     * maps 900 to VALID, 901 to INVALID, 902 to EXPIRED and 903 to RETRY.
     */
    private static final int LICENSE_STATUS_ACTIVE = 900;
    private static final int LICENSE_STATUS_INVALID = 901;
    private static final int LICENSE_STATUS_EXPIRED = 902;
    private static final int LICENSE_STATUS_RETRY = 903;
    /**
     * Local codes: -1 is set on a SecurityException; -2 on any other failure or a non-200 reply,
     * and it is also the default when the header is absent, which triggers reading the body.
     */
    private static final int LICENSE_STATUS_HTTP_ERROR = -1;
    private static final int LICENSE_STATUS_IO_ERROR = -2;
    /**
     * Store holding a single 17-byte record: one status byte, then lastCheckTime and installTime
     * as longs.
     */
    private static final String RMS_NAME = "oppmrc";

    /**
     * Stored status values; RETRY and PRELIM share -1, so a status that was never set reads as
     * RETRY.
     */
    public static final byte VALID = 0x0;
    public static final byte EXPIRED = 0x1;
    public static final byte INVALID = 0x2;
    public static final byte RETRY = -1;
    public static final byte PRELIM = -1;
    /**
     * Phase values written by setPhaseAndMessage as a check proceeds: CREATED, RETRIEVING,
     * PARSING, SHUTDOWN, COMPLETED.
     */
    private static final byte CREATED = 0x0;
    public static final byte RETRIEVING = 0x1;
    public static final byte PARSING = 0x2;
    public static final byte SHUTDOWN = 0x6;
    public static final byte COMPLETED = 0x7;

    /**
     * Both start at -1; since that equals RETRY, checkLicensed reports true until loadState or a
     * check replaces status.
     */
    public byte phase = PRELIM;
    public byte status = PRELIM;
    /**
     * When non-null, verify still starts a background worker for a cached VALID status even when
     * forceCheck is set.
     */
    private LicenseListener listener = null;
    private String carrierDeviceId = null;
    private String qPassId = null;
    private String verifyUrl = null;

    private LicenseCanvas canvas = null;
    /**
     * Chosen by verify before each worker starts; when false, checkOnline skips the HTTP request,
     * the status mapping and saveState.
     */
    private boolean online = true;
    /**
     * Static, so shared by all instances; it is both the cache window in verify and the grace
     * period after installTime in applyRetryIfDue.
     */
    public static long verifyInterval = DEFAULT_VERIFY_INTERVAL;

    /**
     * Returns false without checking only when no canvas exists; otherwise verify decides whether
     * to contact the service and whether to wait.
     */
    public boolean checkLicense(boolean forceCheck) {
        return canvas != null ? canvas.verify(forceCheck) : false;
    }

    /**
     * Reads the current status without starting a check.
     */
    public boolean isLicenseValid() {
        return canvas.isLicensed(canvas);
    }

    /**
     * A LicenseException from the canvas constructor propagates from here when a required app
     * property is missing.
     */
    public LicenseChecker(MIDlet midlet, boolean async) throws LicenseException {
        this.midlet = midlet;
        foreground = async;
        canvas = new LicenseCanvas();
    }

    /**
     * Canvas that is both the progress screen and the Runnable for the worker thread; it holds the
     * persisted times, the HTTP connection and the check logic.
     */
    private final class LicenseCanvas extends ConvKeyCanvas implements Runnable {
        /**
         * -1 means no check has been recorded; verify compares now against lastCheckTime +
         * verifyInterval.
         */
        private long lastCheckTime = -1;
        /**
         * Set by saveState from lastCheckTime while still unset; applyRetryIfDue measures the
         * retry grace period from it.
         */
        private long installTime = -1;
        /**
         * Non-null while a check runs; verify starts a thread only when it is null, and run clears
         * it on exit.
         */
        private Thread worker = null;
        private boolean cancelled = false;
        /**
         * Default height, adjusted by layoutBar and grown in pai_m when the font is taller.
         */
        private int barHeight = 32;
        private Image icon = null;
        private String statusText = null;
        /**
         * Last code produced by fetchLicense and read by checkOnline's switch; starts at -2.
         */
        private int responseCode = LICENSE_STATUS_IO_ERROR;
        private HttpConnection connection = null;
        private DataInputStream input = null;
        /**
         * Only 0x1 makes run call checkOnline.
         */
        private int step = 0x1;

        public LicenseCanvas() throws LicenseException {
            String prop = null;

            // Each required property missing from the descriptor or manifest throws
            // LicenseException carrying that property's name.
            prop = midlet.getAppProperty("MRC-VerifyUrl");
            verifyUrl = prop;
            if(verifyUrl == null)
                throw new LicenseException("MRC-VerifyUrl");

            prop = midlet.getAppProperty("CarrierDeviceId");
            carrierDeviceId = prop;
            if(carrierDeviceId == null)
                throw new LicenseException("CarrierDeviceId");

            prop = midlet.getAppProperty("QPassId");
            qPassId = prop;
            if(qPassId == null)
                throw new LicenseException("QPassId");

            // Example: with QPassId Q and CarrierDeviceId C the URL becomes
            // <base>?appId=Q&subid=C&apiVer=1.0.8; fetchLicense later appends &rnd, relying on the
            // '?' added here.
            verifyUrl += "?appId=" + qPassId + "&subid=" + carrierDeviceId + "&apiVer=" + API_VER_MAJOR + "." + API_VER_MINOR + "." + API_VER_BUILD;

            // Loading restores status, lastCheckTime and installTime; saving right after creates
            // the store on first launch. Example: on a first launch nothing loads and
            // lastCheckTime stays -1, so installTime is written as -1 and only takes a real time
            // on the save after the first completed check.
            loadState();

            saveState();
            
            // Layout depends on the icon and screen height and is needed only when the canvas will
            // be shown.
            if(foreground) {
                layoutBar();
            }
        }

        /**
         * Bar height is icon height plus 4, capped at 64 on screens up to 128 pixels tall when it
         * exceeds 68. Example: an 80-pixel icon gives 84, which becomes 64 on a 128-pixel screen
         * but stays 84 on a 208-pixel one. Without an icon the bar is 64 on small screens and 32
         * otherwise; a failure keeps the default 32.
         */
        private void layoutBar() {
            try {
                icon = loadIcon();

                if (icon != null){
                    barHeight = icon.getHeight() + 4;

                    if(barHeight > 64 + 4 && this.getHeight() <= 128) {
                        // handle small screen to avoid huge bar
                        barHeight = 64;
                    }
                }
                else if(this.getHeight() <= 128) {
                    barHeight = 64;
                }
                else {
                    barHeight = 32;
                }
            }
            catch(Exception anyE) {

            }
        }

        /**
         * Synchronized, so concurrent verify calls test and set worker one at a time.
         */
        public synchronized boolean verify(boolean forceCheck) {
            // Captures a worker already running so a forced call can join it instead of starting
            // another.
            Thread t = worker;
            // block means a worker should run; it starts true for a non-forced call.
            boolean block = !forceCheck;
            long now = System.currentTimeMillis();

            try {
                // a valid status inside the verify interval needs no online check

                if(status == VALID && now < lastCheckTime + verifyInterval) {
                    // Within the window a non-forced call keeps block true, while a forced one
                    // blocks only if a listener is set. Example: forceCheck true, status VALID,
                    // last check an hour ago, no listener: no thread starts and the cached status
                    // is returned at once.
                    block = block ? block : listener != null;
                    // With online false a worker started from here only repaints and reports,
                    // without an HTTP request or a save.
                    online = false;

                    // the AlwaysVerify property set to "true" forces an online check

                    String alwaysVerify = midlet.getAppProperty("MRC-AlwaysVerify");

                    if(alwaysVerify == null) {
                        // Falls back to the MRC-AllwaysVerify property when MRC-AlwaysVerify is
                        // absent.
                        alwaysVerify = midlet.getAppProperty("MRC-AllwaysVerify");
                    }

                    // Only the exact strings true and TRUE count; any other value keeps the cached
                    // result.
                    if(alwaysVerify != null && (alwaysVerify.equals("true") || alwaysVerify.equals("TRUE"))) {
                        online = true;
                        block = true;
                    }
                }
                else {
                    // go http check if the status isn't valid or the interval has been met

                    online = true;
                    // Outside the window, or for any status other than VALID, a check runs; a
                    // status never stored is PRELIM and lands here.
                    block = true;
                }

                if(block) {
                    if(worker == null) {
                        t = worker = new Thread(this);
                        worker.start();
                        // Yields so the new worker can begin before this thread continues or
                        // joins.
                        Thread.yield();
                    }

                    // Only forced calls wait; a non-forced call returns while the worker may still
                    // be running, so the result can be the status from before the check.
                    if(t != null && forceCheck) {
                        t.join();
                    }
                }
            }
            catch(Exception e) {

            }

            return this.checkLicensed();
        }

        /**
         * Uses MIDlet-Icon, or else the second comma-separated field of MIDlet-1. Example:
         * MIDlet-1 = Game,/icon.png,Main yields /icon.png. A blank name, a MIDlet-1 with fewer
         * than two commas, or an image that fails to load returns null.
         */
        private Image loadIcon() {

            Image icon = null;

            try {
                String resource = null;

                resource = midlet.getAppProperty("MIDlet-Icon");

                if(resource == null) {
                    String midletAttribute = midlet.getAppProperty("MIDlet-1");

                    if(midletAttribute != null) {
                        int head = midletAttribute.indexOf(",");
                        resource = midletAttribute.substring(head+1, midletAttribute.indexOf(",", head+1));
                    }
                }

                if(resource != null && resource.trim().length() != 0) {
                    icon = Image.createImage(resource);
                }

            }
            catch(Exception anyE) {

            }

            return icon;
        }

        /**
         * Keeps one record: adds it to an empty store, otherwise overwrites the first record the
         * enumeration returns. Any failure is swallowed and the state is simply not persisted.
         */
        private void saveState() {
            RecordStore rms = null;
            DataOutputStream output = null;
            ByteArrayOutputStream baos = null;
            RecordEnumeration enumeration = null;

            try {
                try {
                    rms = RecordStore.openRecordStore(RMS_NAME, true);

                    if(rms != null) {
                        baos = new ByteArrayOutputStream();
                        output = new DataOutputStream(baos);

                        // write stores only the low byte of status, matching readByte in
                        // loadState.
                        output.write(status);
                        output.writeLong(lastCheckTime);

                        // installTime is copied from lastCheckTime while unset, so it becomes the
                        // time of the first saved check.
                        if(installTime <= 0) {
                            installTime = lastCheckTime;
                        }

                        output.writeLong(installTime);

                        if(rms.getNumRecords() <= 0) {
                            rms.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
                        }
                        else {
                            enumeration = rms.enumerateRecords(null, null, false);
                            rms.setRecord(enumeration.nextRecordId(), baos.toByteArray(), 0, baos.toByteArray().length);

                            if(enumeration != null) {
                                enumeration.destroy();
                                enumeration = null;
                            }
                        }

                        // Each resource is nulled after a normal close so the finally block
                        // releases only what an exception left open.
                        baos.close();
                        baos = null;

                        output.close();
                        output = null;

                        rms.closeRecordStore();
                        rms = null;
                    }
                }
                finally {
                    try { if(enumeration != null) enumeration.destroy(); } catch (Exception e) { }
                    try { if(output != null) output.close(); } catch (Exception e) { }
                    try { if(baos != null) baos.close(); } catch (Exception e) { }
                    try { if(rms != null) rms.closeRecordStore(); } catch (Exception e) { }
                }
            }
            catch (Exception anyE) {

            }
        }

        /**
         * Opens without creating, so a missing store throws and leaves the defaults in place. Only
         * the first enumerated record is read; a record shorter than 17 bytes throws partway and
         * keeps whichever fields were read before it.
         */
        private void loadState() {
            RecordStore rms = null;
            DataInputStream input = null;
            ByteArrayInputStream bais = null;
            RecordEnumeration e = null;
            byte[] data = null;

            try {
                try {
                    rms = RecordStore.openRecordStore(RMS_NAME, false);

                    if(rms != null) {
                        e = rms.enumerateRecords(null, null, false);

                        if(e != null) {
                            data = e.nextRecord();
                        }

                        if(data != null && data.length > 0) {
                            bais = new ByteArrayInputStream(data);
                            input = new DataInputStream(bais);

                            status = input.readByte();
                            lastCheckTime = input.readLong();
                            installTime = input.readLong();
                        }

                        if(e != null)
                            e.destroy();
                        e = null;

                        if(input != null)
                            input.close();
                        input = null;

                        if(bais != null)
                            bais.close();
                        bais = null;

                        rms.closeRecordStore();
                        rms = null;
                    }
                }
                finally {
                    try { if(e != null) e.destroy(); } catch (Exception anyE) { }
                    try { if(input != null) input.close(); } catch (Exception anyE) { }
                    try { if(bais != null) bais.close(); } catch (Exception anyE) { }
                    try { if(rms != null) rms.closeRecordStore(); } catch (Exception anyE) { }
                }
            }
            catch (Exception anyE) {

            }
        }

        /**
         * &rnd with the current time makes each request URL distinct. Opening the input stream
         * sends the request; on a 200 reply the code comes from the X-MRC-LicenseCode header, or
         * else from the body text.
         */
        private void fetchLicense() {
            String url = verifyUrl + "&rnd=" + System.currentTimeMillis();

            try {
                setPhaseAndMessage(CREATED);
                connection = (HttpConnection)Connector.open(url);

                if(connection != null) {
                    input = connection.openDataInputStream();
                    responseCode = connection.getResponseCode();
                }

                setPhaseAndMessage(RETRIEVING);

                if(responseCode == HttpConnection.HTTP_OK) {
                    responseCode = connection.getHeaderFieldInt("X-MRC-LicenseCode", LICENSE_STATUS_IO_ERROR);

                    if(responseCode == LICENSE_STATUS_IO_ERROR) {
                        // The body is read as getLength() bytes and parsed as an integer, e.g. 900
                        // followed by a newline gives 900 after trim; an unknown length of -1 or
                        // non-numeric text throws and ends as -2.
                        byte[] bytes = new byte[(int)connection.getLength()];

                        if(input != null) {
                            input.readFully(bytes);
                            responseCode = Integer.parseInt(new String(bytes).trim());
                        }

                        input.close();
                        input = null;
                    }
                }
                else {
                    responseCode = LICENSE_STATUS_IO_ERROR;
                }

                if(connection != null) {
                    connection.close();
                }

                connection = null;
            }
            catch(SecurityException e) {
                // A SecurityException, such as a refused network permission, gives -1, which
                // checkOnline passes to applyRetryIfDue; every other exception gives -2.
                responseCode = LICENSE_STATUS_HTTP_ERROR;
            }
            catch(Exception anyE) {
                responseCode = LICENSE_STATUS_IO_ERROR;
            }
            finally {
                // Releases whatever the try left open; a close failure still nulls both fields so
                // the next request starts without them.
                try {
                    if(connection != null) {
                        connection.close();
                    }

                    connection = null;

                    if(input != null) {
                        input.close();
                    }

                    input = null;
                }
                catch(Exception anyE) {
                    connection = null;
                    input = null;
                }
            }
        }

        /**
         * Paints a white screen with a black bar centred vertically, the icon at its left and the
         * status text in white. Example: a 176x208 screen with barHeight 32 gives barY 104 - 16 =
         * 88, then 87 after the decrement; the outline starts at 87 and the fill at 88 for 32
         * pixels.
         */
        public void pai_m(Graphics g) {
            int h = 0;
            int w = 0;
            boolean textCentered = true;
            int barY = 0;
            int ofsText = this.getWidth() >> 1;

            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());

            // A font at least as tall as the bar grows barHeight for all later paints to font
            // height plus 4.
            if(g.getFont().getHeight() >= barHeight)
            {
                barHeight = g.getFont().getHeight() + 4;
            }

            barY = (this.getHeight() >> 1) - (barHeight >> 1);

            barY--;
            g.setColor(0);
            g.drawRect(0, barY, this.getWidth() - 1, barHeight + 1);

            g.setColor(0);
            g.fillRect(1, barY + 1, this.getWidth() - 1, barHeight);

            if(icon != null) {
                g.drawImage(icon, 1, barY + (barHeight >> 1) - (icon.getHeight() >> 1) + 1, Graphics.TOP | Graphics.LEFT);

                if(statusText != null) {
                    int textWidth = g.getFont().stringWidth(statusText);
                    // Text would start 5 pixels after the icon; when it does not fit in the
                    // remaining width it is drawn left-aligned at icon width plus 4 instead of
                    // centred.
                    int textStart = icon.getWidth() + 1 + 4;

                    // text too wide to center: left-align it next to the icon
                    if(this.getWidth() - textStart  < textWidth) {
                        textCentered = false;
                        ofsText = textStart - 1;
                    }
                }
            }

            if(statusText != null) {
                g.setColor(0xffffff);
                g.drawString(statusText, ofsText, barY + (barHeight >> 1) - (g.getFont().getHeight() >> 1) + 1, (textCentered ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP);
            }
        }

        /**
         * Worker body: shows this canvas when foreground, runs the check, holds the final message
         * for 2 seconds, then restores the screen ChecksumTable.getCurrentDisplayable() returned
         * beforehand.
         */
        public void run() {

            Display display = null;

            Displayable previous = null;
            try {
                if(foreground && !cancelled) {
                    display = Display.getDisplay(midlet);
                    previous = ChecksumTable.getCurrentDisplayable();

                    display.setCurrent(this);

                    this.repai_m();
                    this.serviceRepaints();
                }

                switch(step) {
                case 0x1:
                    checkOnline();
                    break;

                default:
                    ;
                }

                if(foreground) {
                    this.repai_m();
                    this.serviceRepaints();
                    Thread.sleep(2000);

                    // If no previous screen was captured, this canvas stays current.
                    if(previous != null) {
                        display.setCurrent(previous);
                        this.repai_m();
                        this.serviceRepaints();
                    }
                }
            }
            catch(Exception anyE) {

            }
            // Clearing worker lets the next verify start a new thread; with foreground this
            // happens only after the 2-second hold.
            worker = null;

            closeConnection();
            step = 0;
        }

        /**
         * now is taken before the request, so lastCheckTime records when the check began.
         */
        private void checkOnline() {

            long now = System.currentTimeMillis();

            try {
                if(!cancelled) {
                    if(online) {
                        fetchLicense();
                    }
                }

                if(!cancelled) {
                    setPhaseAndMessage(PARSING);
                }

                if(foreground && !cancelled && online) {
                    this.repai_m();
                    this.serviceRepaints();
                }

                if(foreground && !cancelled && online) {
                    this.repai_m();
                    this.serviceRepaints();
                }

                // Only an online check changes status; an offline run leaves the cached VALID
                // status untouched.
                if(!cancelled && online) {
                    switch(responseCode) {
                    case LICENSE_STATUS_ACTIVE:
                        applyActive(now);
                        break;

                    case LICENSE_STATUS_INVALID:
                        applyInvalid(now);
                        break;

                    case LICENSE_STATUS_EXPIRED:
                        applyExpired(now);
                        break;

                    case LICENSE_STATUS_RETRY:
                        applyRetry(now);
                        break;

                    // -1 keeps the status but may turn a lasting RETRY into INVALID.
                    case LICENSE_STATUS_HTTP_ERROR:
                        applyRetryIfDue(now);
                        break;

                    // Other codes, including -2, keep the status and set lastCheckTime only if
                    // none was recorded before; an existing time is kept.
                    default:
                        if(lastCheckTime <= 0L) {
                            lastCheckTime = now;
                        }
                        break;
                    }
                }

                // SHUTDOWN sets only the phase; COMPLETED also picks the final text from
                // checkLicensed.
                setPhaseAndMessage(SHUTDOWN);
                setPhaseAndMessage(COMPLETED);

                if(foreground && !cancelled) {
                    this.repai_m();
                    this.serviceRepaints();
                    // Online runs pause 100 ms before the last repaint; offline runs only yield.
                    if(online) {
                        Thread.sleep(100);
                    }
                    else {
                        Thread.yield();
                    }
                    this.repai_m(); // catch updates and paint
                    this.serviceRepaints(); // bulk catch up
                }

                // Results are persisted only after an online check; an offline run writes nothing.
                if(!cancelled) {
                    if(online) {
                        saveState();
                    }
                }
            }
            catch(Exception e1) {

            }
        }

        /**
         * Stores the phase in the outer field for callers; text changes only when foreground, and
         * SHUTDOWN has no message, so the previous text stays.
         */
        private void setPhaseAndMessage(byte newPhase) {
            try {
                phase = newPhase;

                if(foreground) {
                    switch(phase) {
                    case CREATED:
                        statusText = "Connecting...";
                        break;
                    case RETRIEVING:
                        statusText = "Retrieving Data...";
                        break;
                    case PARSING:
                        statusText = "Validating License...";
                        break;
                    case COMPLETED:
                        if(checkLicensed()) {
                            statusText = "License Valid";
                        }
                        else {
                            statusText = "Invalid License";
                        }
                        break;

                    }
                }
            }
            catch(Exception anyE) {

            }
        }

        /**
         * Yields, then closes any connection fetchLicense left open; errors are ignored.
         */
        private void closeConnection() {
            try {
                Thread.yield();

                if(connection != null) {
                    connection.close();
                }

                connection = null;
            }
            catch(Exception e) {

            }
        }

        private void applyRetry(long now) {
            this.lastCheckTime = now;
            status = RETRY;
        }

        private void applyInvalid(long now) {
            this.lastCheckTime = now;
            status = INVALID;
        }

        private void applyActive(long now) {
            this.lastCheckTime = now;
            status = VALID;
        }

        private void applyExpired(long now) {
            this.lastCheckTime = now;
            status = EXPIRED;
        }
        /**
         * Used for -1 results. Example: install time T, interval one day, status RETRY: at T + 25
         * hours the status becomes INVALID, at T + 10 hours it stays RETRY. A non-positive
         * installTime never triggers the change.
         */
        private void applyRetryIfDue(long now) {
            this.lastCheckTime = now;

            if(status == RETRY && installTime > 0L
                        && installTime + verifyInterval <= now) {
                applyInvalid(now);
            }
        }

        /**
         * PRELIM has the same value as RETRY, so it passes too; EXPIRED and INVALID return false.
         */
        private boolean checkLicensed() {
            // a retry status still counts as licensed

            if(status == VALID || status == RETRY) {
                return true;
            }

            return false;
        }

        /**
         * Evaluates the canvas passed in; isLicenseValid passes the checker's own canvas.
         */
        public final boolean isLicensed(LicenseCanvas license) {
            return license.checkLicensed();
        }
    }

    /**
     * Static accessors read or assign fields of the given checker; each setter returns the value
     * it stored.
     */
    public static final byte setStatus(LicenseChecker lisenceChecker, byte status) {
        return lisenceChecker.status = status;
    }
    public static final byte getStatus(LicenseChecker lisenceChecker) {
        return lisenceChecker.status;
    }

    public static final byte setPhase(LicenseChecker lisenceChecker, byte aPhase) {
        return lisenceChecker.phase = aPhase;
    }

    public static final byte getPhase(LicenseChecker lisenceChecker) {
        return lisenceChecker.phase;
    }

    public static final boolean isForeground(LicenseChecker lisenceChecker) {
        return lisenceChecker.foreground;
    }

    public static final LicenseListener getListener(LicenseChecker lisenceChecker) {
        return lisenceChecker.listener;
    }

    public static final boolean setOnline(LicenseChecker lisenceChecker, boolean aOnline) {
        return lisenceChecker.online = aOnline;
    }

    public static final boolean isOnline(LicenseChecker lisenceChecker) {
        return lisenceChecker.online;
    }

    public static final String getCarrierDeviceId(LicenseChecker lisenceChecker) {
        return lisenceChecker.carrierDeviceId;
    }

    public static final String getVerifyUrl(LicenseChecker lisenceChecker) {
        return lisenceChecker.verifyUrl;
    }
    /**
     * Concatenates the argument's string form onto the current URL, after the query built in the
     * constructor.
     */
    public static final String appendVerifyUrl(LicenseChecker lisenceChecker, Object aVerifyUrl) {
        return lisenceChecker.verifyUrl += aVerifyUrl;
    }

    /**
     * Replaces the whole URL, dropping the appId, subid and apiVer parameters; fetchLicense still
     * appends &rnd to whatever is set.
     */
    public static final String setVerifyUrl(LicenseChecker lisenceChecker, String aVerifyUrl) {
        return lisenceChecker.verifyUrl = aVerifyUrl;
    }
    public static final MIDlet getMidlet(LicenseChecker lisenceChecker) {
        return lisenceChecker.midlet;
    }

    public static final String getQPassId(LicenseChecker lisenceChecker) {
        return lisenceChecker.qPassId;
    }
    public static final String setQPassId(LicenseChecker lisenceChecker, String tmp) {
        return lisenceChecker.qPassId = tmp;
    }
    public static final String setCarrierDeviceId(LicenseChecker lisenceChecker, String tmp) {
        return lisenceChecker.carrierDeviceId = tmp;
    }
}
