/*
 * Stand-in shop server (the shop's home info, served by the stand-in cloud on www.shop.example:9999;
 * the app's https://www.shop.example/m/shopInfo.aspx is the setting boxassistant.shopInfoUrl, as the
 * legacy HTTP client cannot do TLS under Robolectric). /m/shopInfo.aspx answers the home info built
 * from its own banner and product lists ({"calList":[{title,img,link}],"productList":[{pid,title,
 * subTitle,img,price,desc,link}]}); /img.aspx?pid= is a PNG per item.
 */
package stubs.cloud;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopServer {
	public static final String INFO_URL = "http://www.shop.example:9999/m/shopInfo.aspx";
	static final String PAGES = "https://www.shop.example/m/shop/";

	/** A banner (calList) or a product (productList); banners use title, img and link only. */
	public static class Item {
		public String pid, title, subTitle = "", price, desc = "", link;

		public Item(String pid, String title, String price, String link) {
			this.pid = pid;
			this.title = title;
			this.price = price;
			this.link = link;
		}
	}

	public final List<Item> banners = new CopyOnWriteArrayList<Item>();
	public final List<Item> products = new CopyOnWriteArrayList<Item>();

	public static ShopServer serve(StandInCloud cloud) {
		final ShopServer s = new ShopServer();
		s.banners.add(new Item("b1", "新品上市", "", PAGES + "activity.aspx?id=1"));
		s.banners.add(new Item("b2", "限时特惠", "", PAGES + "activity.aspx?id=2"));
		s.products.add(new Item("39", "3D眼镜", "99", PAGES + "showproduct.aspx?id=39"));
		s.products.add(new Item("40", "智能体重秤", "0.00", PAGES + "showproduct.aspx?id=40"));
		s.products.get(0).subTitle = "主动快门式";
		cloud.on("/m/shopInfo.aspx", null, new StandInCloud.Action() {
			public void handle(StandInCloud.Request req, StandInCloud.Response res) throws IOException {
				try {
					res.text(new JSONObject().put("calList", list(s.banners, false))
							.put("productList", list(s.products, true)).toString());
				} catch (JSONException e) {
					throw new IOException(e);
				}
			}
		});
		cloud.on("/img.aspx", null, new StandInCloud.Action() {
			public void handle(StandInCloud.Request req, StandInCloud.Response res) throws IOException {
				res.body = AppMarketServer.png(req.param("pid"));
				res.contentType = "image/png";
			}
		});
		return s;
	}

	/** The image URL of a banner or product. */
	public static String img(Item item) {
		return "http://www.shop.example:9999/img.aspx?pid=" + item.pid;
	}

	static JSONArray list(List<Item> items, boolean products) throws JSONException {
		JSONArray a = new JSONArray();
		for (Item i : items) {
			JSONObject o = new JSONObject().put("title", i.title).put("img", img(i)).put("link", i.link);
			if (products) {
				o.put("pid", i.pid).put("subTitle", i.subTitle).put("price", i.price).put("desc", i.desc);
			}
			a.put(o);
		}
		return a;
	}
}
