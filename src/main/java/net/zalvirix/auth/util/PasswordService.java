/*
 * Hashes passwords into hex MD5 digests, checks logins against the repository, makes random
 * passwords, keys and usernames, and resets a user's password by mail. toPassword mixes in the
 * salt read from the environment, and both login and reset go through it, so stored hashes and
 * login checks depend on the same salt setting. Character sets come from environment keys with
 * built-in defaults, and the mail sender bean is looked up from the context when a mail is sent.
 */
package net.zalvirix.auth.util;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import lombok.SneakyThrows;
import net.zalvirix.auth.client.LoginPassword;
import net.zalvirix.auth.client.TwillioClient;
import net.zalvirix.auth.client.entity.UserData;
import net.zalvirix.auth.mail.MailSender;
import net.zalvirix.auth.repository.LoginPasswordRepo;
import net.zalvirix.auth.role_validator.entity.UserRole;
import net.zalvirix.auth.service.RoleToUserService;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.exceptions.AccessDeniedException;
import net.zalvirix.shared.exceptions.ItemNotFoundException;
import net.zalvirix.shared.scopes.model.ScopeModel;
import net.zalvirix.shared.utils.ApplicationContext;

import org.springframework.stereotype.Service;

@Service
public class PasswordService extends ApplicationContext {

    private final LoginPasswordRepo loginPasswordRepo;
    private final RoleToUserService roleToUserService;
    private final TwillioClient twillioClient;

    /**
     * The context handed to the superclass is what getContext and getBean use later for settings,
     * translations and the mail sender.
     */
    public PasswordService(
            WebContext context, LoginPasswordRepo loginPasswordRepo,
            RoleToUserService roleToUserService,
            TwillioClient twillioClient
    ) {
        super(context);
        this.loginPasswordRepo = loginPasswordRepo;
        this.roleToUserService = roleToUserService;
        this.twillioClient = twillioClient;
    }

    public static void main(String[] args) {
        System.out.println(PasswordService.toFixedSaltPassword("admin"));
    }
    @SneakyThrows
    public static String toFixedSaltPassword(String password){
        if (password == null)
            throw new IllegalArgumentException("User's password is not present to login");

        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update("usb".getBytes());
        md.update(password.getBytes());

        byte[] byteData = md.digest();

        //convert the bytes to hex format
        StringBuffer sb = new StringBuffer();
        for (byte byteDatum : byteData) {
            // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, keeping a
            // zero-padded pair: byte 0x0a gives 266, "10a", then "0a", and byte -1 gives 511,
            // "1ff", then "ff"; the 16 digest bytes make 32 characters.
            sb.append(Integer.toString((byteDatum & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString();
    }

    @SneakyThrows
    public String toPassword(String password, boolean isRefreshAuth) {
        // A refresh authentication passes the value through unhashed, so a null password is
        // returned rather than rejected.
        if (isRefreshAuth)
            return password;
        if (password == null)
            throw new IllegalArgumentException("User's password is not present to login");

        MessageDigest md = MessageDigest.getInstance("MD5");
        if(getSalt()!=null)
            md.update(getSalt().getBytes());
        md.update(password.getBytes());

        byte[] byteData = md.digest();

        //convert the bytes to hex format
        StringBuffer sb = new StringBuffer();
        for (byte byteDatum : byteData) {
            sb.append(Integer.toString((byteDatum & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString();
    }

    /**
     * The submitted plain password is hashed here and the repository matches login and hash
     * together; an empty result becomes AccessDeniedException.
     */
    public LoginPassword login(LoginPassword password) throws AccessDeniedException {
        return loginPasswordRepo.login(password.getLogin(),
                        toPassword(password.getPassword(), false))
                .orElseThrow(
                    () -> new AccessDeniedException("Not user / password combination found")
                );
    }

    public String generateRandomPassword(int len) {
        return generate(getPasswordChars(), len);
    }

    public static String generateRandomKey(int len, String chars) {
        return generate(chars, len);
    }

    private static String generate(String chars, int len) {
        Random rnd = new SecureRandom();
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(chars.charAt(rnd.nextInt(chars.length())));
        return sb.toString();
    }

    public List<UserRole> getRoles(LoginPassword password, ScopeModel scope) {
        return roleToUserService.findByOwner(password, scope);
    }

    public String reset(UserData dta) throws ItemNotFoundException {
        LoginPassword user = loginPasswordRepo.findByLogin(dta.getLogin())
                .orElseThrow(()->ItemNotFoundException.fromId(dta.getLogin()));

        // A random UUID string starts with eight hex digits, so the new password is eight
        // characters from 0-9 and a-f.
        String randomPswrd = UUID.randomUUID().toString().substring(0, 8);
        user.setPassword(toPassword(randomPswrd, false));
        // The hash is saved before the mail is sent, so if sending throws, the new password is
        // already stored.
        loginPasswordRepo.save(user);
        generateAndSendResetMessage(dta, randomPswrd);
        return "restored_by_email";
    }

    private void generateAndSendResetMessage(UserData userData, String password) {
        // A preferred language of "de" selects the template "de/reset_password.html", and the same
        // language picks the translated subject.
        String path = userData.getPreferredLanguage() + "/reset_password.html";
        Map<String, String> templateParameters = new HashMap<>();
        templateParameters.put("password", password);
        String content = getBean(MailSender.class).processHtmlTemplate(path, templateParameters);
        String title = getContext().getMessageTranslation("email.reset_password.title",
                userData.getPreferredLanguage());
        getBean(MailSender.class).sendMail(Collections.singletonList(userData.getEmail()),
                content, title);
    }

    public String generateRandomUsername() {
        return generate(getUserNameChars(), 10);
    }

    private String getPasswordChars() {
        return getContext().getEnv("global.auth.password.chars",
                "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!@#$%&+_&:-(*)'[{}]/\\\\}");
    }

    private String getUserNameChars() {
        return getContext().getEnv("global.auth.username.chars",
                "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghi");
    }

    /**
     * No default is given here; toPassword treats a null result as no salt.
     */
    private String getSalt() {
        return getContext().getEnv("global.auth.salt");
    }

}
