/*
 * Defines integer status, event and error codes for the DIS SDK as public constants, grouped by
 * hundreds, and turns a code into readable text. Codes run 0 and 1, then the 100s for events, 200s
 * for SDK status, 300s for audio sources, 400s for image sources, 500s for source failures, 600s
 * for resolve results and 700 for internal errors. The class keeps no state, so
 * getStatusDescription can be called at any time from any thread.
 */
package com.talbemex.dis;

public class DISStatus {

	public static final int kStatusNone = 0;
	public static final int DISSystemStatus = 1;
	/**
	 * Both resolve codes sit in the 600 range, apart from the source failures in the 500 range.
	 */
	public static final int DISResolveFailure = 600;
	public static final int DISResolveUnknownID = 601;

	// DISStatus
	public static final int DISStatusClosed = 200;
	public static final int DISStatusOpen = 201;
	public static final int DISStatusMissingLibrary = 202;
	public static final int DISStatusInvalidConfiguration = 203;

	// DISEvent
	public static final int DISAudioWatermark = 100;
	public static final int DISImageWatermark = 101;
	public static final int DISImageBarcode = 102;
	public static final int DISImageQRCode = 103;

	// DISSourceStatus
	public static final int DISAudioStatusOpen = 300;
	public static final int DISAudioStatusClosed = 301;

	public static final int DISImageStatusOpen = 400;
	public static final int DISImageStatusClosed = 401;

	//DISSourceStatusError
	public static final int DISFailedToStartImageSource = 500;
	public static final int DISFailedToStartAudioSource = 501;
	public static final int DISFailedToAttachImageSource = 502;
	public static final int DISFailedToAttachAudioSource = 503;
	public static final int DISFailedToDetachImageSource = 504;
	public static final int DISFailedToDetachAudioSource = 505;

	/**
	 * 700 also has no case below and is described only by the fallback text.
	 */
	public static final int DISInternal_Error = 700;

	/**
	 * Returns a fixed description for each SDK, source, failure and resolve code, and a generic
	 * message for any other value.
	 */
	public static String getStatusDescription(int code) {
		String desc;

		switch (code) {
			case DISStatusClosed:
				desc = "DIS SDK Closed";
				break;
			case DISStatusOpen:
				desc = "DIS SDK Open";
				break;
			case DISStatusMissingLibrary:
				desc = "Missing Native Library";
				break;
			case DISStatusInvalidConfiguration:
				desc = "Invalid Configuration file";
				break;
			case DISAudioStatusOpen:
				desc = "DISAudio Source Open";
				break;
			case DISAudioStatusClosed:
				desc = "DISAudio Source Closed";
				break;
			case DISImageStatusOpen:
				desc = "DIS SDK Image Source Open";
				break;
			case DISImageStatusClosed:
				desc = "DIS SDK Image Source Closed";
				break;
			case DISFailedToStartImageSource:
				desc = "DIS SDK Failed to Start Image Source";
				break;
			case DISFailedToStartAudioSource:
				desc = "DIS SDK Failed to Start Audio Source";
				break;
			case DISFailedToAttachImageSource:
				desc = "DIS SDK Failed to Attach Image Source";
				break;
			case DISFailedToAttachAudioSource:
				desc = "DIS SDK Faild to Attach Audio Source";
				break;
			case DISFailedToDetachImageSource:
				desc = "DIS SDK Failed to Detach Image Source";
				break;
			case DISFailedToDetachAudioSource:
				desc = "DIS SDK Failed to Detach Audio Source";
				break;
			case DISResolveFailure:
				desc = "Unable to resolve.  Check connectivity or credentials";
				break;
            case DISResolveUnknownID:
                desc = "Payload is inactive or not registered";
                break;
            // For example, code 0 (kStatusNone) gives "Unknown Status/Error Code: 0", as do
            // DISSystemStatus, the 100-range events and DISInternal_Error.
            default:
                desc = "Unknown Status/Error Code: " + code;
                break;
        }

        return desc;
    }
}
