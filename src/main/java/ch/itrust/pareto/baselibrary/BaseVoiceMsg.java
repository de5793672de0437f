/*
 * Holds a recorded sound file's name, delegation settings, server answer and upload attempt count.
 */
package ch.itrust.pareto.baselibrary;

public class BaseVoiceMsg {
	public String soundFileName;
	public String delegateEmail;
	public String serverAnswer;
	public BaseParetoSettings.SettingDelegationMode delegationMode;
	public int uploadTrys = 0;
	
	public BaseVoiceMsg(String fileName) {
		soundFileName = fileName;
	}
}
