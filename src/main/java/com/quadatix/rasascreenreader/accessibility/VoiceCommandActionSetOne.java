/*
 * Runs one voice-command action against the accessibility service, chosen by the index fixed at
 * construction. Indices 0 to 28 each call the matching static setOneAction method on VoiceCommand.
 * Any other value, negative ones included, calls setOneActionDefault. An instance holds only that
 * int, so it can be shared. The service arrives with each execute call and is never stored, so an
 * instance does not keep a service reachable.
 */
package com.quadatix.rasascreenreader.accessibility;

public final class VoiceCommandActionSetOne
  implements VoiceNavigationAccessibilityService.VoiceCommand.CommandAction {

  /**
   * Meant to lie between 0 and 28. Nothing rejects other values; they silently run the default
   * action.
   */
  public final int caseIndex;

  public VoiceCommandActionSetOne(int caseIndex) {
    this.caseIndex = caseIndex;
  }

  @Override
  public final void execute(VoiceNavigationAccessibilityService service) {
    // Each index is tied to one handler. Renumbering or reusing an index changes what
    // already-created instances do, so new actions need a new case number.
    switch (caseIndex) {

      case 0: {
        // Indices in this set are separate from the second action set: index 0 here calls
        // setOneAction0, while index 0 there calls setTwoAction0.
        VoiceNavigationAccessibilityService.VoiceCommand.setOneAction0(service);
        break;
      }

      case 1: {
        VoiceNavigationAccessibilityService.VoiceCommand.setOneAction1(service);
        break;
      }

      case 2: {
        VoiceNavigationAccessibilityService.VoiceCommand.setOneAction2(service);
        break;
      }

      case 3: {
        VoiceNavigationAccessibilityService.VoiceCommand.setOneAction3(service);
        break;
      }

      case 4: {
        VoiceNavigationAccessibilityService.VoiceCommand.setOneAction4(service);
        break;
      }

      case 5: {
        VoiceNavigationAccessibilityService.VoiceCommand.setOneAction5(service);
        break;
      }

      case 6: {
        VoiceNavigationAccessibilityService.VoiceCommand.setOneAction6(service);
        break;
      }

      case 7: {
        VoiceNavigationAccessibilityService.VoiceCommand.setOneAction7(service);
        break;
      }

      case 8: {
        VoiceNavigationAccessibilityService.VoiceCommand.setOneAction8(service);
        break;
      }

      case 9: {
        VoiceNavigationAccessibilityService.VoiceCommand.setOneAction9(service);
        break;
      }

      case 10: {
        VoiceNavigationAccessibilityService.VoiceCommand.setOneAction10(service);
        break;
      }

      case 11: {
        VoiceNavigationAccessibilityService.VoiceCommand.setOneAction11(service);
        break;
      }

      case 12: {
        VoiceNavigationAccessibilityService.VoiceCommand.setOneAction12(service);
        break;
      }

      case 13: {
        VoiceNavigationAccessibilityService.VoiceCommand.setOneAction13(service);
        break;
      }

      case 14: {
        VoiceNavigationAccessibilityService.VoiceCommand.setOneAction14(service);
        break;
      }

      case 15: {
        VoiceNavigationAccessibilityService.VoiceCommand.setOneAction15(service);
        break;
      }

      case 16: {
        VoiceNavigationAccessibilityService.VoiceCommand.setOneAction16(service);
        break;
      }

      case 17: {
        VoiceNavigationAccessibilityService.VoiceCommand.setOneAction17(service);
        break;
      }

      case 18: {
        VoiceNavigationAccessibilityService.VoiceCommand.setOneAction18(service);
        break;
      }

      case 19: {
        VoiceNavigationAccessibilityService.VoiceCommand.setOneAction19(service);
        break;
      }

      case 20: {
        VoiceNavigationAccessibilityService.VoiceCommand.setOneAction20(service);
        break;
      }

      case 21: {
        VoiceNavigationAccessibilityService.VoiceCommand.setOneAction21(service);
        break;
      }

      case 22: {
        VoiceNavigationAccessibilityService.VoiceCommand.setOneAction22(service);
        break;
      }

      case 23: {
        VoiceNavigationAccessibilityService.VoiceCommand.setOneAction23(service);
        break;
      }

      case 24: {
        VoiceNavigationAccessibilityService.VoiceCommand.setOneAction24(service);
        break;
      }

      case 25: {
        VoiceNavigationAccessibilityService.VoiceCommand.setOneAction25(service);
        break;
      }

      case 26: {
        VoiceNavigationAccessibilityService.VoiceCommand.setOneAction26(service);
        break;
      }

      case 27: {
        VoiceNavigationAccessibilityService.VoiceCommand.setOneAction27(service);
        break;
      }

      case 28: {
        VoiceNavigationAccessibilityService.VoiceCommand.setOneAction28(service);
        break;
      }

      default: {
        // Reached for index 29 and above and for any negative index, for example 29 or -1.
        VoiceNavigationAccessibilityService.VoiceCommand.setOneActionDefault(service);
        break;
      }
    }
  }
}
