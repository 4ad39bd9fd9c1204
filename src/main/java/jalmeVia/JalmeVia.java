package jalmeVia;

import com.slack.api.Slack;
import com.slack.api.methods.MethodsClient;
import com.slack.api.methods.request.chat.ChatPostMessageRequest;

public class JalmeVia {
	
	private String token;
	private String channel;
	private String textMessage;
	private Slack slack;
	
	public JalmeVia(String token, String channel, String textMessage) {
		this.setToken(token);
		this.setChannel(channel);
		this.setTextMessage(textMessage);
		// Slack.getInstance() gives the shared SDK instance; a token-bound MethodsClient is built
		// on each send.
		this.setSlack(Slack.getInstance());
	}
	
	/**
	 * Returns true when Slack accepts the message: chatPostMessage completes and its response is ok.
	 * Each call posts the stored text again.
	 */
	public boolean sendMessage() {
		String token = this.getToken();
		String channel = this.getChannel();
		String textMessage = this.getTextMessage();
		Slack slack = this.getSlack();
		try {
			MethodsClient methods = slack.methods(token);
			ChatPostMessageRequest request = ChatPostMessageRequest.builder().channel(channel).text(textMessage).build();
			return methods.chatPostMessage(request).isOk();
		} catch(Exception e) {
			return false;
		}
		
	}
	
	/**
	 * @return String return the token
	 */
	private String getToken() {
		return token;
	}

	/**
	 * @param token the token to set
	 */
	private void setToken(String token) {
		this.token = token;
	}

	/**
	 * @return String return the channel
	 */
	private String getChannel() {
		return channel;
	}

	/**
	 * @param channel the channel to set
	 */
	private void setChannel(String channel) {
		this.channel = channel;
	}

	/**
	 * @return String return the textMessage
	 */
	private String getTextMessage() {
		return textMessage;
	}

	/**
	 * @param textMessage the textMessage to set
	 */
	private void setTextMessage(String textMessage) {
		this.textMessage = textMessage;
	}

	/**
	 * @return Slack return the slack
	 */
	private Slack getSlack() {
		return slack;
	}

	/**
	 * @param slack the slack to set
	 */
	private void setSlack(Slack slack) {
		this.slack = slack;
	}

}
