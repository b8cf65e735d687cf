/*
 * Runs one voice-command action from the second set against the accessibility service, chosen by
 * the index fixed at construction. Indices 0 to 15 each call the matching static setTwoAction
 * method on VoiceCommand. Any other value calls setTwoActionDefault. As with the first set, only
 * the int is stored and the service is supplied on each call.
 */
package com.quadatix.rasascreenreader.accessibility;

public final class VoiceCommandActionSetTwo
  implements VoiceNavigationAccessibilityService.VoiceCommand.CommandAction {

  /**
   * Meant to lie between 0 and 15. Other values are not rejected and run the default action.
   */
  public final int caseIndex;

  public VoiceCommandActionSetTwo(int caseIndex) {
    this.caseIndex = caseIndex;
  }

  @Override
  public final void execute(VoiceNavigationAccessibilityService service) {
    switch (caseIndex) {

      case 0: {
        // The same index in VoiceCommandActionSetOne calls a different handler, so the class
        // chosen matters as much as the number.
        VoiceNavigationAccessibilityService.VoiceCommand.setTwoAction0(service);
        break;
      }

      case 1: {
        VoiceNavigationAccessibilityService.VoiceCommand.setTwoAction1(service);
        break;
      }

      case 2: {
        VoiceNavigationAccessibilityService.VoiceCommand.setTwoAction2(service);
        break;
      }

      case 3: {
        VoiceNavigationAccessibilityService.VoiceCommand.setTwoAction3(service);
        break;
      }

      case 4: {
        VoiceNavigationAccessibilityService.VoiceCommand.setTwoAction4(service);
        break;
      }

      case 5: {
        VoiceNavigationAccessibilityService.VoiceCommand.setTwoAction5(service);
        break;
      }

      case 6: {
        VoiceNavigationAccessibilityService.VoiceCommand.setTwoAction6(service);
        break;
      }

      case 7: {
        VoiceNavigationAccessibilityService.VoiceCommand.setTwoAction7(service);
        break;
      }

      case 8: {
        VoiceNavigationAccessibilityService.VoiceCommand.setTwoAction8(service);
        break;
      }

      case 9: {
        VoiceNavigationAccessibilityService.VoiceCommand.setTwoAction9(service);
        break;
      }

      case 10: {
        VoiceNavigationAccessibilityService.VoiceCommand.setTwoAction10(service);
        break;
      }

      case 11: {
        VoiceNavigationAccessibilityService.VoiceCommand.setTwoAction11(service);
        break;
      }

      case 12: {
        VoiceNavigationAccessibilityService.VoiceCommand.setTwoAction12(service);
        break;
      }

      case 13: {
        VoiceNavigationAccessibilityService.VoiceCommand.setTwoAction13(service);
        break;
      }

      case 14: {
        VoiceNavigationAccessibilityService.VoiceCommand.setTwoAction14(service);
        break;
      }

      case 15: {
        VoiceNavigationAccessibilityService.VoiceCommand.setTwoAction15(service);
        break;
      }

      default: {
        // Reached for index 16 and above and for negative indices.
        VoiceNavigationAccessibilityService.VoiceCommand.setTwoActionDefault(service);
        break;
      }
    }
  }
}
