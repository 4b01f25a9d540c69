package io.talk.beta.talkiomobile.model.api;

/**
 * Positive codes report bad requests and negative codes report failures inside the server. There
 * is no code 0.
 */
public enum GameErrorCode {
	/*
	 * Request errors
	 */
	
	/**
	 *  <strong><u>Invalid_chat_id!</u></strong>
	 */
	INVALID_CHAT_ID(1),
	
	/**
	 *  <strong><u>Invalid_game_id!</u></strong>
	 */
	INVALID_GAME_ID(2),
	
	/**
	 *  <strong><u>Invalid_question_id!</u></strong>
	 */
	INVALID_QUESTION_ID(3),
	
	/**
	 *  <strong><u>Invalid_from!</u></strong>
	 */
	INVALID_FROM(4),
	
	/**
	 *  <strong><u>invalid_to!</u></strong>
	 */
	INVALID_TO(5),
	
	/**
	 *  <strong><u>invalid_response!</u></strong>
	 */
	INVALID_RESPONSE(6),
	
	/**
	 *  <strong><u>answer_is_null!</u></strong>
	 */
	ANSWER_IS_NULL(7),
	
	/**
	 *  <strong><u>invalid_game_status!</u></strong>
	 */
	INVALID_GAME_STATUS(8),
	
	/**
	 *  <strong><u>mismatch!</u></strong>
	 */
	MISMATCH(9),
	
	/**
	 *  <strong><u>question_is_not_assigned_to_game!</u></strong>
	 */
	QUESTION_IS_NOT_ASSIGNED_TO_GAME(10),

	/**
	 *  <strong><u>answer_in_wrong_format!</u></strong>
	 */
	ANSWER_IN_WRONG_FORMAT(11),

	/*
	 * Внутренние ошибки сервера
	 */
	
	/**
	 *  <strong><u>server failed to get requested game</u></strong>
	 */
	GAME_DOESNT_EXIST(-1),
	
	/**
	 *  <strong><u>server failed to get the recipient user data (toId)</u></strong>
	 */
	RECIPIENT_DOESNT_EXIST(-2),
	
	/**
	 *  <strong><u>server failed to get the sender user data (fromId)</u></strong>
	 */
	SENDER_DOESNT_EXIST(-3),
	
	/**
	 *  <strong><u>server failed to get the questions (questionId: array)</u></strong>
	 */
	QUESTIONS_DOESNT_EXIST(-4),
	
	/**
	 *  <strong><u>server failed to save the answer</u></strong>
	 */
	CANT_SAVE_ANSWER(-5),
	
	/**
	 *  <strong><u>server failed to save sent questions (questionId: array)</u></strong>
	 */
	CANT_SAVE_QUESTIONS(-6);
	
	/**
	 * Must stay unique, because fromId returns the first match.
	 */
	private final int mGameErrorCodeId;
	
	private GameErrorCode(int gameErrorCodeId) {
		mGameErrorCodeId = gameErrorCodeId;
	}
	
	public int getGameErrorCodeId() {
		return mGameErrorCodeId;
	}
	
	/**
	 * An unknown code, including 0, throws IllegalArgumentException.
	 */
	public static GameErrorCode fromId(int gameErrorCodeId) {
		for(GameErrorCode gameErrorCode : values()) {
			if (gameErrorCode.mGameErrorCodeId == gameErrorCodeId) {
				return gameErrorCode;
			}
		}
		throw new IllegalArgumentException("gameErrorCode unknown:" + gameErrorCodeId); 
	}
}
