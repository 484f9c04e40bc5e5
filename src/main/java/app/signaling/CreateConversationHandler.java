/*
 * Completes a create-conversation request. The callback is found by requestId, and r of 0 or 2
 * counts as success, each with its own payload layout. r 0 reads the last message, with
 * participants at the top of data; r 2 reads an info node holding participants and their receipt
 * sequences. The fields go into a Conversation that is reused or new, participants and the
 * conversation are written to ConversationStore, and then the callback and the client's change
 * listener are notified. Any other r reports an error to the callback.
 */
package app.signaling;

import com.milatro.MilatroClient;
import com.milatro.common.StringUtils;
import com.milatro.exception.MilatroError;
import com.milatro.messaging.Conversation;
import com.milatro.messaging.Message;
import com.milatro.messaging.MilatroChange;
import com.milatro.messaging.User;
import com.milatro.messaging.listeners.CallbackListener;

import protocol.ApiRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import storage.ConversationStore;

public class CreateConversationHandler extends MessageHandler {

	@Override
	public void handle(final MilatroClient client, final ApiRequest payload) {
		client.executor.execute(new Runnable() {
			@Override
			public void run() {
				payload.parse();
				try {
					int r = payload.data != null ? payload.data.getInt("r") : -1;
					int requestId = payload.data != null ? payload.data.getInt("requestId") : -1;
					// The callback may be absent; both outcomes check for null before calling it.
					CallbackListener listener = client.callbackListeners.get(requestId);
					// Any r other than 0 or 2, including -1 when data is missing, goes to the
					// error branch.
					if (r == 0 || r == 2) {
						ConversationStore db = ConversationStore.getInstance(client.context);
						String id = "";
						// The server id comes from convId for r 0 and from group for r 2.
						if (r == 0) {
							id = payload.data != null ? payload.data.optString("convId") : "";
						} else {
							id = payload.data != null ? payload.data.optString("group") : "";
						}
						String localId = payload.data != null ? payload.data.optString("localDbId") : "";
						// A conversation the client already holds for this local id is updated in
						// place; otherwise a new one carries the local id.
						Conversation conv = client.conversations.get(localId);
						if (conv == null) {
							conv = new Conversation();
							conv.localId = localId;
						}
						// Type and channel type come first from top-level values; the r 0 path
						// later overwrites the type from lastMsg.type.
						Message.Type lastMsgType = Message.Type.getType(payload.getValue("lastMsgType"));
						String lastMsgSender = payload.data != null ? payload.data.optString("lastMsgSender") : "";
						String lastMsgSenderName = "";
						String lastMsgSenderAvatar = "";
						ArrayList<User> participants = new ArrayList<>();
						Message.State lastMsgState = Message.State.SENT;
						Conversation.ChannelType channelType = Conversation.ChannelType.getType(payload.getValue("channelType"));
						// State stays LEFT unless the current user is found among the
						// participants, which switches it to DEFAULT.
						Conversation.State state = Conversation.State.LEFT;
						String oaId = payload.data != null ? payload.data.optString("oaId") : "";
						String customData = payload.data != null ? payload.data.optString("customData") : "";
						boolean isGroup = payload.data != null ? payload.data.optBoolean("isGroup") : false;
						boolean distinct = payload.data != null ? payload.data.optBoolean("distinct") : false;
						JSONObject lastMsg = payload.data != null ? payload.data.optJSONObject("lastMsg") : null;
						String lastMsgId = null;
						long lastMsgSeqReceived = 0, lastMsgSeqSeen = 0;
						long createdAt = 0, updatedAt = 0;
						String lastMsgText = "", creator = "", name = "";
						long position = 0;
						String lastMsgCustomData = "";
						// Without a lastMsg object neither branch runs. The conversation then
						// keeps the defaults: empty text, creator and name, zero timestamps and
						// position, no participants, state LEFT and message state SENT.
						if (lastMsg != null) {
							if (r == 0) {

								// With org.json, optString on an object field returns its JSON
								// text, so content gives the preview text either way. The object
								// form is also kept as custom data.
								lastMsgText = lastMsg.optString("content");
								JSONObject content = lastMsg.optJSONObject("content");
								if (content != null)
									lastMsgCustomData = content.toString();
								position = lastMsg.optLong("seq");
								lastMsgId = lastMsg.optString("id");
								lastMsgType = Message.Type.getType(lastMsg.optInt("type"));
								// A top-level lastMsgSender wins; the sender in lastMsg.senderInfo
								// is used only when that is empty.
								if (StringUtils.isEmpty(lastMsgSender)) {
									JSONObject senderInfo = lastMsg.optJSONObject("senderInfo");
									if (senderInfo != null)
										lastMsgSender = senderInfo.optString("user");
								}
								JSONArray participantsJson = payload.data != null ? payload.data.optJSONArray("participants") : null;
								updatedAt = payload.data != null ? payload.data.optLong("lastUpdate") : 0;
								// For r 0 the creator and group name come from the last message's
								// content object.
								JSONObject infoNode = lastMsg.optJSONObject("content");
								if (infoNode != null) {
									creator = infoNode.optString("creator");
									name = infoNode.optString("groupName");
								}
								// Each participant is added to the conversation and upserted into
								// the participant table by user id. The one matching lastMsgSender
								// also supplies the sender's name and avatar.
								if (participantsJson != null && participantsJson.length() > 0) {
									for (int i = 0; i < participantsJson.length(); i++) {
										JSONObject jsonObject = participantsJson.getJSONObject(i);
										String userId = jsonObject.optString("user");
										if (userId.equals(client.getUserId()))
											state = Conversation.State.DEFAULT;
										String displayName = jsonObject.optString("displayName");
										String avatar = jsonObject.optString("avatarUrl");
										String role = jsonObject.optString("role");
										User user = new User(userId);
										user.setName(displayName);
										user.setAvatarUrl(avatar);
										user.setRole(User.Role.getRole(role));
										participants.add(user);
										if (db.findParticipant(userId) == null) {
											db.insertParticipant(user);
										} else {
											db.updateParticipant(user);
										}
										if (lastMsgSender.equals(user.getUserId())) {
											lastMsgSenderName = user.getName();
											lastMsgSenderAvatar = user.getAvatarUrl();
										}
									}
								}
								// The raw participants array is also stored against the
								// conversation id.
								db.saveParticipants(id, participantsJson);
								// This layout carries no creation time, so createdAt is set to
								// lastUpdate.
								createdAt = updatedAt;
							}
							if (r == 2) {

								// For r 2 the whole lastMsg object is kept as custom data. The
								// message id, seq and sender details come from the top level of
								// data.
								lastMsgCustomData = lastMsg.toString();
								lastMsgId = payload.data != null ? payload.data.optString("lastMsgId", null) : null;
								position = payload.data != null ? payload.data.optLong("seq") : 0;
								JSONObject lastMsgSenderInfo = payload.data != null ? payload.data.optJSONObject("lastMsgSenderInfo") : null;
								if (lastMsgSenderInfo != null) {
									if (StringUtils.isEmpty(lastMsgSender))
										lastMsgSender = lastMsgSenderInfo.optString("user");
									lastMsgSenderName = lastMsgSenderInfo.optString("display_name");
									lastMsgSenderAvatar = lastMsgSenderInfo.optString("avatar_url");
								}
								// The info node supplies timestamps, creator, name, the group flag
								// and the participants; without it, these keep their defaults and
								// the message state stays SENT.
								JSONObject infoNode = payload.data != null ? payload.data.optJSONObject("info") : null;
								if (infoNode != null) {
									updatedAt = infoNode.optLong("lastUpdate");
									creator = infoNode.optString("creator");
									createdAt = infoNode.optLong("created");
									name = infoNode.optString("name");
									JSONArray participantsJson = infoNode.optJSONArray("participants");
									isGroup = infoNode.optBoolean("isGroup");
									long maxReceived = 0L;
									long maxSeen = 0L;
									long selfMaxReceived = 0L;
									long selfMaxSeen = 0L;
									if (participantsJson != null && participantsJson.length() > 0) {
										for (int i = 0; i < participantsJson.length(); i++) {
											JSONObject jsonObject = participantsJson.getJSONObject(i);
											String userId = jsonObject.optString("user");
											if (userId.equals(client.getUserId()))
												state = Conversation.State.DEFAULT;
											String displayName = jsonObject.optString("displayName");
											String avatar = jsonObject.optString("avatarUrl");
											String role = jsonObject.optString("role");
											lastMsgSeqReceived = jsonObject.optLong("lastMsgSeqReceived");
											lastMsgSeqSeen = jsonObject.optLong("lastMsgSeqSeen");
											// Receipt rows are keyed by conversation and user: an
											// existing row is updated, otherwise a row is inserted
											// with the role.
											if (db.hasParticipant(id, userId))
												db.updateReceipt(id, userId, lastMsgSeqReceived, lastMsgSeqSeen);
											else {
												db.insertParticipantReceipt(id, userId, lastMsgSeqReceived, lastMsgSeqSeen, User.Role.getRole(role));
											}
											User user = new User(userId);
											user.setName(displayName);
											user.setAvatarUrl(avatar);
											user.setRole(User.Role.getRole(role));
											participants.add(user);
											if (db.findParticipant(userId) == null) {
												db.insertParticipant(user);
											} else {
												db.updateParticipant(user);
											}
											// Track the highest receipts of the other participants and of the current user separately
											if (!userId.equals(client.getUserId())) {
												if (lastMsgSeqReceived > maxReceived) {
													maxReceived = lastMsgSeqReceived;
												}
												if (lastMsgSeqSeen > maxSeen) {
													maxSeen = lastMsgSeqSeen;
												}
											} else {
												if (lastMsgSeqReceived > selfMaxReceived) {
													selfMaxReceived = lastMsgSeqReceived;
												}
												if (lastMsgSeqSeen > selfMaxSeen) {
													selfMaxSeen = lastMsgSeqSeen;
												}
											}
										}
									}

									// A message from someone else is DELIVERED, or READ once the
									// current user's seen seq reaches its seq. The current user's
									// own message depends on the other participants' highest
									// receipts. Example: seq 10, others' max received 12 and max
									// seen 9 gives DELIVERED. With max seen 10 it gives READ, and
									// below 10 on both it stays SENT.
									if (!lastMsgSender.equals(client.getUserId())) {
										lastMsgState = Message.State.DELIVERED;
										if (position <= selfMaxSeen) {
											lastMsgState = Message.State.READ;
										}
									} else {
										if (position <= maxReceived) {
											lastMsgState = Message.State.DELIVERED;
										}
										if (position <= maxSeen) {
											lastMsgState = Message.State.READ;
										}
									}
								}
							}
						}
						conv.id = id;
						conv.clientId = client.getUserId();
						conv.lastMsgType = lastMsgType;
						conv.creator = creator;
						conv.createAt = createdAt;
						conv.text = lastMsgText;
						conv.updateAt = updatedAt;
						conv.lastMsgSender = lastMsgSender;
						conv.lastMsgSenderName = lastMsgSenderName;
						conv.lastMsgSenderAvatar = lastMsgSenderAvatar;
						conv.setName(name);
						conv.group = isGroup;
						conv.distinct = distinct;
						conv.participants = participants;
						conv.lastMsgId = lastMsgId;
						conv.lastMsg = lastMsgCustomData;
						conv.lastMsgSeqReceived = position;
						conv.lastMsgState = lastMsgState;
						conv.channelType = channelType;
						// Any channel type other than NORMAL becomes a SUPPORT conversation.
						conv.type = channelType == Conversation.ChannelType.NORMAL ? Conversation.Type.DEFAULT : Conversation.Type.SUPPORT;
						conv.state = state;
						conv.oaId = oaId;
						conv.customData = customData;
						// The stored row is looked up by server id and user. A new row's insert
						// id, narrowed to int, becomes the position; an existing row keeps its
						// stored position and is updated.
						Conversation conv_ = db.getConversation(id, client.getUserId());
						if (conv_ == null) {
							long convId = db.insertConversation(conv);
							conv.position = (int) convId;
						} else {
							conv.position = conv_.position;
							db.updateConversation(conv);
						}
						// The request callback fires before the change listener. An INSERT event
						// is sent even when an existing row was only updated.
						if (listener != null)
							listener.onSuccess(conv);
						if (client.changeEventListener != null) {
							client.changeEventListener.onChangeEvent(new MilatroChange(MilatroChange.Type.INSERT, conv));
						}
					} else {
						if (listener != null)
							listener.onError(new MilatroError(r, "Failed to create a conversation"));
					}
				} catch (JSONException e) {
					// A JSON error, such as a missing r or requestId or a participant entry that
					// is not an object, is only printed and no callback fires.
					e.printStackTrace();
				}
			}
		});
	}
}
