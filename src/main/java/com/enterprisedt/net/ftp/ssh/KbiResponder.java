/*
 * Answers keyboard-interactive authentication prompts using a fixed array of SSHAuthPrompt entries
 * given at construction. processPrompts passes each server prompt to answerPrompt. answerPrompt
 * sets the response from the first entry whose prompt text appears anywhere in the server's
 * prompt, ignoring case. A prompt with no matching entry gets no response set.
 */
package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.j2ssh.authentication.KBIPrompt;
import com.enterprisedt.net.j2ssh.authentication.KBIRequestHandler;
import com.enterprisedt.util.debug.Logger;

class KbiResponder implements KBIRequestHandler {

	private static Logger log = Logger.getLogger("com.enterprisedt.net.ftp.ssh.KBIRequestHandlerImpl");
	private SSHAuthPrompt[] responses;

	KbiResponder(SSHAuthPrompt[] responses) {
		this.responses = responses;
	}

	public void processPrompts(String name, String instruction, KBIPrompt[] prompts) {
		if (prompts == null) {
			log.debug("Null prompt array supplied");
			return;
		}
		log.debug("Name='" + name +"',Instruction='" + instruction + "',promptcount=" + prompts.length);
		for (int i = 0; i < prompts.length; i++) {
			log.debug("prompt[" + i + "]: " + prompts[i].toString());
			answerPrompt(prompts[i]);
		}
	}

	/**
	 * The match is by substring, not equality, so an entry "password" matches a server prompt
	 * "Password: ". Entries are tried in array order and the break keeps the first hit. An entry
	 * with an empty prompt would match every server prompt.
	 */
	private void answerPrompt(KBIPrompt prompt) {
		log.debug("Processing prompt=" + prompt.getPrompt());
		String searchKey = prompt.getPrompt().toUpperCase();

		for (int i = 0; i < responses.length; i++) {
			if (searchKey.indexOf(responses[i].getPrompt().toUpperCase()) >= 0) {
				log.debug("Matching prompt found for '" + prompt.getPrompt() + "'");
				prompt.setResponse(responses[i].getResponse());
				break;
			}
		}
	}
}
