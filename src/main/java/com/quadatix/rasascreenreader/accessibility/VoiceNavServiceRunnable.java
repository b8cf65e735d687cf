/*
 * Wraps a VoiceNavigationAccessibilityService and an index so that work on the service can be
 * posted and run later. run calls the static service method matching the index, passing the held
 * service. Indices 0 to 18 each name a method. Indices 16 and 17 share one, and any other value
 * goes to performDeferredAction.
 */
package com.quadatix.rasascreenreader.accessibility;

public final class VoiceNavServiceRunnable implements Runnable {
  public final int caseIndex;
  /**
   * Held as a strong reference, so a pending runnable keeps the service object reachable until it
   * runs or is removed.
   */
  public final VoiceNavigationAccessibilityService service;

  public VoiceNavServiceRunnable(VoiceNavigationAccessibilityService service, int caseIndex) {
    this.caseIndex = caseIndex;
    this.service = service;
  }

  @Override
  public final void run() {
    switch (caseIndex) {
      case 0:
        VoiceNavigationAccessibilityService.initializeOverlay(service);
        break;
      case 1:
        VoiceNavigationAccessibilityService.transI(service);
        break;
      case 2:
        VoiceNavigationAccessibilityService.onInputTextChanged(service);
        break;
      case 3:
        VoiceNavigationAccessibilityService.killInputFocus(service);
        break;
      case 4:
        VoiceNavigationAccessibilityService.openAppDrawerFollowUp(service);
        break;
      case 5:
        VoiceNavigationAccessibilityService.scrollDownDelayed(service);
        break;
      case 6:
        VoiceNavigationAccessibilityService.transJ(service);
        break;
      case 7:
        VoiceNavigationAccessibilityService.transE(service);
        break;
      case 8:
        VoiceNavigationAccessibilityService.startScanning(service);
        break;
      case 9:
        VoiceNavigationAccessibilityService.handleAccessibilityEventDelayed(service);
        break;
      case 10:
        VoiceNavigationAccessibilityService.handleVoiceCommandDelayed(service);
        break;
      case 11:
        VoiceNavigationAccessibilityService.openAppDrawerFinish(service);
        break;
      case 12:
        VoiceNavigationAccessibilityService.performScheduledAction(service);
        break;
      case 13:
        VoiceNavigationAccessibilityService.transG(service);
        break;
      case 14:
        VoiceNavigationAccessibilityService.openAppDrawerDelayed(service);
        break;
      case 15:
        VoiceNavigationAccessibilityService.onAccessibilityEventFollowUp(service);
        break;
      case 16:
        // Indices 16 and 17 run the same method, so either can be posted for it.
        VoiceNavigationAccessibilityService.performQueuedAction(service);
        break;
      case 17:
        VoiceNavigationAccessibilityService.performQueuedAction(service);
        break;
      case 18:
        VoiceNavigationAccessibilityService.transBackAndSay(service);
        break;
      default:
        // Index 19 and every value outside 0 to 18 land here.
        VoiceNavigationAccessibilityService.performDeferredAction(service);
        break;
    }
  }

}
